/*
 * Turns blocks of the model into "&."-joined command strings and feeds them through parseCommand
 * and handleCommand, one entry at a time. Each private parse method puts the block's uid into
 * attributes, reads each entry's fields from attributes or imageCache, keeps numeric values as
 * they are and passes the rest through decodeText or resolveTokens, then fills missing fields with
 * fixed defaults. The prefix (903 to 907) and the handleCommand code differ by block kind, and
 * every entry is followed by advanceProgress and showProgress(0, 0). The attributes and imageCache
 * tables are shared state: each method writes to attributes on entry and sets both tables to null
 * on exit, so the caller must supply fresh tables before the next call.
 */
package app.screen;

import app.model.ModelException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

// Canvas built from the model file; these methods read its template, image, font, timer and
// color blocks and turn each entry into a "&."-separated command string.
public abstract class FormCanvas extends Canvas {
  private String modelPath = "/model.xml";
  /**
   * Read by the loops in parseTemplateGroup and parseAll, which stop only when it equals 3 and the
   * last text read names the block's own tag; nothing here assigns it, so the reader methods
   * called inside the loops must keep it current.
   */
  private int parseState;
  /**
   * Per-entry field values keyed by name (uid, x_coord, action_up and so on); it must be non-null
   * when a parse method starts, because each one puts the uid into it first, and each one sets it
   * to null before returning.
   */
  private Hashtable attributes;
  /**
   * Second lookup table, holding the alignment, txt_fx and *_param fields; parseTemplateGroup and
   * parseTimer read from it and so need it non-null, and all five parse methods set it to null at
   * the end.
   */
  private Hashtable imageCache;
  public Display display;
  protected Timer timer;
  protected CanvasListener listener;
  protected int[] displayMap;
  protected int dataSize;
  protected boolean paused;
  protected boolean loading;
  protected boolean loaded;
  protected boolean confirmed;
  protected boolean active;
  protected boolean targeted;
  protected boolean dirty;
  protected boolean ready;
  protected int scrollX;
  protected int scrollY;
  protected int cursorRow;
  /**
   * Fallbacks for an image entry's height and width; if either is null when used,
   * StringBuffer.append writes the text null into the command.
   */
  private String defaultWidth;
  private String defaultHeight;
  /**
   * Holds only the latest command string; every entry overwrites it before handing it to
   * parseCommand.
   */
  private String commandBuffer;
  protected int[] buffer;
  protected int[] altLines;
  protected StringBuffer[] strings;
  /**
   * Set to 0 before the first parseCommand call of each entry; no code here reads it.
   */
  private int commandCount = 0;

  /**
   * Handles a template_group block; each template inside it yields two 907 commands, the first
   * carrying layout and look, the second actions and validation, and handleCommand(1) runs only
   * once both have been passed to parseCommand.
   */
  private void parseTemplateGroup() throws ModelException, IOException {
    releaseTimer();
    String eventValue = findValue("uid");
    attributes.put("uid", eventValue);
    resetValues();
    String msg = readText();
    // Ends only when parseState is 3 and msg, compared without case, is exactly template_group;
    // any other text keeps the loop going.
    while (parseState != 3 || msg.toLowerCase().compareTo("template_group") != 0) {
      if (!matchesTag(null, "template_group")) {
        // When matchesTag(null, "template_group") is false the next text is read here and becomes
        // msg for the loop test even if it is not a template tag; the continue then skips the read
        // at the bottom of the loop, so only one text is read per pass.
        if ((msg = readText()).toLowerCase().compareTo("template") == 0) {
          eventValue = findValue("uid");
          attributes.put("uid", eventValue);
          // Fills attributes and imageCache for this template before the fields below are read;
          // the uid put just before it is what templateUid picks up.
          parseSections("template");

          // layout and look of the template
          String templateUid = (String)attributes.get("uid");
          // Every field uses the same rule: a value that isNumeric accepts is used as written,
          // anything else goes through decodeText, and a null result falls back to the default in
          // the command below.
          String focusable = (isNumeric((String)attributes.get("focusable"), false) ? (String)attributes.get("focusable") : decodeText((String)attributes.get("focusable")));
          String anchor = (isNumeric((String)attributes.get("anchor"), false) ? (String)attributes.get("anchor") : decodeText((String)attributes.get("anchor")));
          String editable = (isNumeric((String)attributes.get("editable"), false) ? (String)attributes.get("editable") : decodeText((String)attributes.get("editable")));
          String x_coord = (isNumeric((String)attributes.get("x_coord"), false) ? (String)attributes.get("x_coord") : decodeText((String)attributes.get("x_coord")));
          String y_coord = (isNumeric((String)attributes.get("y_coord"), false) ? (String)attributes.get("y_coord") : decodeText((String)attributes.get("y_coord")));
          String color_id = (isNumeric((String)attributes.get("color_id"), false) ? (String)attributes.get("color_id") : decodeText((String)attributes.get("color_id")));
          String bkgimg_id = (isNumeric((String)attributes.get("bkgimg_id"), false) ? (String)attributes.get("bkgimg_id") : decodeText((String)attributes.get("bkgimg_id")));
          // Read from imageCache rather than attributes, and non-numeric values go through
          // resolveTokens instead of decodeText, as do btn_alignment and txt_alignment.
          String img_alignment = (isNumeric((String)imageCache.get("img_alignment"), false) ? (String)imageCache.get("img_alignment") : resolveTokens((String)imageCache.get("img_alignment")));
          String height = (isNumeric((String)attributes.get("height"), false) ? (String)attributes.get("height") : decodeText((String)attributes.get("height")));
          String width = (isNumeric((String)attributes.get("width"), false) ? (String)attributes.get("width") : decodeText((String)attributes.get("width")));
          String btn_alignment = (isNumeric((String)attributes.get("btn_alignment"), false) ? (String)attributes.get("btn_alignment") : resolveTokens((String)attributes.get("btn_alignment")));
          String font_unfocused = (isNumeric((String)attributes.get("font_unfocused"), false) ? (String)attributes.get("font_unfocused") : decodeText((String)attributes.get("font_unfocused")));
          // The second isNumeric argument is true only for the rgb_ fields here, so the color
          // strings are checked differently from the plain numbers.
          String rgb_text_unfocused = (isNumeric((String)attributes.get("rgb_text_unfocused"), true) ? (String)attributes.get("rgb_text_unfocused") : decodeText((String)attributes.get("rgb_text_unfocused")));
          String font_focused = (isNumeric((String)attributes.get("font_focused"), false) ? (String)attributes.get("font_focused") : decodeText((String)attributes.get("font_focused")));
          String rgb_text_focused = (isNumeric((String)attributes.get("rgb_text_focused"), true) ? (String)attributes.get("rgb_text_focused") : decodeText((String)attributes.get("rgb_text_focused")));
          // Used as written, with no numeric check or decoding; a null text becomes a single
          // space.
          String text = (String)attributes.get("text");
          String txt_alignment = (isNumeric((String)imageCache.get("txt_alignment"), false) ? (String)imageCache.get("txt_alignment") : resolveTokens((String)imageCache.get("txt_alignment")));
          String txt_fx = (isNumeric((String)imageCache.get("txt_fx"), false) ? (String)imageCache.get("txt_fx") : decodeText((String)imageCache.get("txt_fx")));
          String img_onfocus_id = (isNumeric((String)attributes.get("img_onfocus_id"), false) ? (String)attributes.get("img_onfocus_id") : decodeText((String)attributes.get("img_onfocus_id")));
          String img_onfocus_alignment = (isNumeric((String)imageCache.get("img_onfocus_alignment"), false) ? (String)imageCache.get("img_onfocus_alignment") : decodeText((String)imageCache.get("img_onfocus_alignment")));
          String visualfx_onshow = (isNumeric((String)attributes.get("visualfx_onshow"), false) ? (String)attributes.get("visualfx_onshow") : decodeText((String)attributes.get("visualfx_onshow")));
          String visualfx_onhide = (isNumeric((String)attributes.get("visualfx_onhide"), false) ? (String)attributes.get("visualfx_onhide") : decodeText((String)attributes.get("visualfx_onhide")));
          String visualfx_smoothness = (isNumeric((String)attributes.get("visualfx_smoothness"), false) ? (String)attributes.get("visualfx_smoothness") : decodeText((String)attributes.get("visualfx_smoothness")));

          commandBuffer = new String();
          // Builds 25 fields, each followed by "&.", with a fixed 0 between anchor and editable; a
          // template with uid t1 and nothing else set begins 907&.t1&.1&.0&.0&.0&.-1&.-1&. and the
          // text field becomes a space. A null uid has no default and is appended as null.
          commandBuffer = "907&."+new StringBuffer().append(templateUid).append("&.").append((focusable != null ? focusable : "1")).append("&.").append((anchor != null ? anchor : "0")).append("&.0&.").append((editable != null ? editable : "0")).append("&.").append((x_coord != null ? x_coord : "-1")).append("&.").append((y_coord != null ? y_coord : "-1")).append("&.").append((color_id != null ? color_id : "-1")).append("&.").append((bkgimg_id != null ? bkgimg_id : "-1")).append("&.").append((img_alignment != null ? img_alignment : "3")).append("&.").append((height != null ? height : "-1")).append("&.").append((width != null ? width : "-1")).append("&.").append((btn_alignment != null ? btn_alignment : "3")).append("&.").append((font_unfocused != null ? font_unfocused : "-1")).append("&.").append((rgb_text_unfocused != null ? rgb_text_unfocused : "000000")).append("&.").append((font_focused != null ? font_focused : "-1")).append("&.").append(rgb_text_focused != null ? rgb_text_focused : "cccccc").append("&.").append(text != null ? text : " ").append("&.").append(txt_alignment != null ? txt_alignment : "3").append("&.").append(txt_fx != null ? txt_fx : "1").append("&.").append(img_onfocus_id != null ? img_onfocus_id : "-1").append("&.").append(img_onfocus_alignment != null ? img_onfocus_alignment : "3").append("&.").append(visualfx_onshow != null ? visualfx_onshow : "0").append("&.").append(visualfx_onhide != null ? visualfx_onhide : "0").append("&.").append(visualfx_smoothness != null ? visualfx_smoothness : "1").append("&.").toString();

          // Reset before the first of the two commands only; it is not reset again before
          // parseCommand(commandBuffer, 2).
          commandCount = 0;
          // The second argument 1 marks this as the first command of the template; the action
          // command below is passed with 2.
          parseCommand(commandBuffer, 1);

          // actions of the template
          String commandType = getFireAction();
          attributes.get("uid");
          // All the *_param values come from imageCache, while the action_ values beside them come
          // from attributes.
          String fire_param = (isNumeric((String)imageCache.get("fire_param"), false) ? (String)imageCache.get("fire_param") : decodeText((String)imageCache.get("fire_param")));
          String action_up = (isNumeric((String)attributes.get("action_up"), false) ? (String)attributes.get("action_up") : decodeText((String)attributes.get("action_up")));
          String up_param = (isNumeric((String)imageCache.get("up_param"), false) ? (String)imageCache.get("up_param") : decodeText((String)imageCache.get("up_param")));
          String action_down = (isNumeric((String)attributes.get("action_down"), false) ? (String)attributes.get("action_down") : decodeText((String)attributes.get("action_down")));
          String down_param = (isNumeric((String)imageCache.get("down_param"), false) ? (String)imageCache.get("down_param") : decodeText((String)imageCache.get("down_param")));
          String action_left = (isNumeric((String)attributes.get("action_left"), false) ? (String)attributes.get("action_left") : decodeText((String)attributes.get("action_left")));
          String left_param = (isNumeric((String)imageCache.get("left_param"), false) ? (String)imageCache.get("left_param") : decodeText((String)imageCache.get("left_param")));
          String action_right = (isNumeric((String)attributes.get("action_right"), false) ? (String)attributes.get("action_right") : decodeText((String)attributes.get("action_right")));
          String right_param = (isNumeric((String)imageCache.get("right_param"), false) ? (String)imageCache.get("right_param") : decodeText((String)imageCache.get("right_param")));
          String validator_mask = (isNumeric((String)attributes.get("validator_mask"), false) ? (String)attributes.get("validator_mask") : decodeText((String)attributes.get("validator_mask")));
          // validator_param and hidden_param are taken as written, without isNumeric or decoding,
          // and default to -1 and a single space.
          String validator_param = (String)imageCache.get("validator_param");
          String save_session = (isNumeric((String)attributes.get("save_session"), false) ? (String)attributes.get("save_session") : decodeText((String)attributes.get("save_session")));
          String hidden_param = (String)attributes.get("hidden_param");

          commandBuffer = new String();
          // Unlike the first command this one carries no uid: its 14 fields begin with the fire
          // action, and each direction defaults to action 100 with parameter 0, so an empty
          // template gives 907&.0&.0&.100&.0&.100&.0&.100&.0&.100&.0&.-1&.-1&.0&. &. at the end.
          commandBuffer = "907&."+new StringBuffer().append(commandType != null ? commandType : "0").append("&.").append(fire_param != null ? fire_param : "0").append("&.").append(action_up != null ? action_up : "100").append("&.").append(up_param != null ? up_param : "0").append("&.").append(action_down != null ? action_down : "100").append("&.").append(down_param != null ? down_param : "0").append("&.").append(action_left != null ? action_left : "100").append("&.").append(left_param != null ? left_param : "0").append("&.").append(action_right != null ? action_right : "100").append("&.").append(right_param != null ? right_param : "0").append("&.").append(validator_mask != null ? validator_mask : "-1").append("&.").append(validator_param != null ? validator_param : "-1").append("&.").append(save_session != null ? save_session : "0").append("&.").append(hidden_param != null ? hidden_param : " ").append("&.").toString();
          parseCommand(commandBuffer, 2);
          // Runs only after both parseCommand calls, so it sees the layout and action data of the
          // same template together.
          handleCommand(1);
          advanceProgress();
          showProgress(0, 0);
          releaseTimer();
        }
        continue;
      }
      msg = readText();
    }
    // Reached once the closing template_group text has been read; advanceRowB runs once per group,
    // not once per template.
    advanceRowB();
    // Nulling both tables means a second call without new tables fails at the first
    // attributes.put.
    attributes = null;
    imageCache = null;
  }

  /**
   * Handles an img_array block the same way parseTemplateGroup handles templates, but each image
   * entry yields one 904 command handled with code 5.
   */
  private void parseAll() throws ModelException, IOException {
    releaseTimer();
    String eventValue = findValue("uid");
    attributes.put("uid", eventValue);
    String msg = readText();
    // Same exit rule as the template loop, keyed on img_array; parseState must reach 3 through the
    // reader calls inside the loop.
    while (parseState != 3 || msg.toLowerCase().compareTo("img_array") != 0) {
      if (!matchesTag(null, "img_array")) {
        if ((msg = readText()).toLowerCase().compareTo("image") == 0) {
          eventValue = findValue("uid");
          attributes.put("uid", eventValue);
          // Images are read with findElement rather than parseSections, and every field below
          // comes from attributes only.
          findElement("image");

          String imageUid = (String)attributes.get("uid");
          String imagePath = (String)attributes.get("path");
          String imageX = (isNumeric((String)attributes.get("x_coord"), false) ? (String)attributes.get("x_coord") : decodeText((String)attributes.get("x_coord")));
          String imageY = (isNumeric((String)attributes.get("y_coord"), false) ? (String)attributes.get("y_coord") : decodeText((String)attributes.get("y_coord")));
          String imageHeight = (isNumeric((String)attributes.get("height"), false) ? (String)attributes.get("height") : decodeText((String)attributes.get("height")));
          String imageWidth = (isNumeric((String)attributes.get("width"), false) ? (String)attributes.get("width") : decodeText((String)attributes.get("width")));
          // Non-numeric alignments go through resolveTokens; a missing one falls back to 7|6.
          String imageAlignment = (isNumeric((String)attributes.get("img_alignment"), false) ? (String)attributes.get("img_alignment") : resolveTokens((String)attributes.get("img_alignment")));
          String imageAllowsDelete = (isNumeric((String)attributes.get("allows_delete"), false) ? (String)attributes.get("allows_delete") : decodeText((String)attributes.get("allows_delete")));

          commandBuffer = new String();
          // Ten fields, each followed by "&.", with a fixed -1 in the eighth position; an image
          // with uid i1 and path p and nothing else set gives
          // 904&.i1&.p&.0&.0&.H&.W&.7|6&.-1&.1&., where H and W are the current defaultHeight and
          // defaultWidth values.
          commandBuffer = "904&."+new StringBuffer().append(imageUid).append("&.").append((imagePath != null ? imagePath : " ")).append("&.").append((imageX != null ? imageX : "0")).append("&.").append((imageY != null ? imageY : "0")).append("&.").append((imageHeight != null ? imageHeight : defaultHeight)).append("&.").append((imageWidth != null ? imageWidth : defaultWidth)).append("&.").append((imageAlignment != null ? imageAlignment : "7|6")).append("&.").append("-1").append("&.").append((imageAllowsDelete != null ? imageAllowsDelete : "1")).append("&.").toString();

          // Reset so the single parseCommand call for this image starts from 0.
          commandCount = 0;
          parseCommand(commandBuffer, 1);
          handleCommand(5);
          advanceProgress();
          showProgress(0, 0);
          releaseTimer();
        }
        continue;
      }
      msg = readText();
    }
    // Runs once after the whole array has been read, not after each image.
    resetPendingImages();
    attributes = null;
    imageCache = null;
  }

  /**
   * A font block has no inner loop: one entry gives one 905 command handled with code 6.
   */
  private void parseFont() throws ModelException, IOException {
    releaseTimer();
    String eventValue = findValue("uid");
    attributes.put("uid", eventValue);
    findElement("font");

    String fontUid = (String)attributes.get("uid");
    // Passed through as written; when absent the font uses the fixed description FSYS|FB|FME, so
    // uid f1 alone gives 905&.f1&.FSYS|FB|FME&.
    String fontInfo = (String)attributes.get("description");

    commandBuffer = new String();
    commandBuffer = "905&."+new StringBuffer().append(fontUid).append("&.").append((fontInfo != null ? fontInfo : "FSYS|FB|FME")).append("&.").toString();
    commandCount = 0;
    parseCommand(commandBuffer, 1);
    handleCommand(6);
    advanceProgress();
    showProgress(0, 0);
    // Follows the progress calls for the single font, so it runs exactly once per call.
    advanceRun();
    attributes = null;
    imageCache = null;
  }

  /**
   * One timer entry gives one 903 command handled with code 4, then createTimer.
   */
  private void parseTimer() throws ModelException, IOException {
    releaseTimer();
    String eventValue = findValue("uid");
    attributes.put("uid", eventValue);
    findElement("timer");

    String timerId = (String)attributes.get("uid");
    String activeState = (isNumeric((String)attributes.get("active"), false) ? (String)attributes.get("active") : decodeText((String)attributes.get("active")));
    String initialDelay = (isNumeric((String)attributes.get("delay"), false) ? (String)attributes.get("delay") : decodeText((String)attributes.get("delay")));
    String repeatDelay = (isNumeric((String)attributes.get("period"), false) ? (String)attributes.get("period") : decodeText((String)attributes.get("period")));
    String timerFreq = (isNumeric((String)attributes.get("freq"), false) ? (String)attributes.get("freq") : decodeText((String)attributes.get("freq")));
    String timerAction = (isNumeric((String)attributes.get("action"), false) ? (String)attributes.get("action") : decodeText((String)attributes.get("action")));
    // act_param is the only timer field read from imageCache, so that table must be non-null here.
    String actionParam = (isNumeric((String)imageCache.get("act_param"), false) ? (String)imageCache.get("act_param") : decodeText((String)imageCache.get("act_param")));

    commandBuffer = new String();
    // Seven fields, each followed by "&."; a timer with uid tm and nothing else set gives
    // 903&.tm&.1&.1000&.1000&.3&.0&.-1&.
    commandBuffer = "903&."+new StringBuffer().append(timerId).append("&.").append((activeState != null ? activeState : "1")).append("&.").append((initialDelay != null ? initialDelay : "1000")).append("&.").append((repeatDelay != null ? repeatDelay : "1000")).append("&.").append((timerFreq != null ? timerFreq : "3")).append("&.").append((timerAction != null ? timerAction : "0")).append("&.").append((actionParam != null ? actionParam : "-1")).append("&.").toString();
    commandCount = 0;
    parseCommand(commandBuffer, 1);
    handleCommand(4);
    advanceProgress();
    showProgress(0, 0);
    // Runs only after handleCommand(4) has processed the command, and is paired with the
    // releaseTimer call that opens this method.
    createTimer();
    attributes = null;
    imageCache = null;
  }

  /**
   * One color entry gives one 906 command of 16 fields handled with code 7: the uid, then three
   * groups of five (start, end, style, border and thickness) for the normal, focused and wrap
   * states.
   */
  private void parseColor() throws ModelException, IOException {
    releaseTimer();
    String eventValue = findValue("uid");
    attributes.put("uid", eventValue);
    findElement("color");

    String colorId = (String)attributes.get("uid");
    // The rgb fields pass true as the second isNumeric argument, the style and thickness fields
    // false.
    String bkgRgbStart = (isNumeric((String)attributes.get("bkg_rgb_start"), true) ? (String)attributes.get("bkg_rgb_start") : decodeText((String)attributes.get("bkg_rgb_start")));
    String bkgRgbEnd = (isNumeric((String)attributes.get("bkg_rgb_end"), true) ? (String)attributes.get("bkg_rgb_end") : decodeText((String)attributes.get("bkg_rgb_end")));
    String bkgStyle = (isNumeric((String)attributes.get("bkg_style"), false) ? (String)attributes.get("bkg_style") : decodeText((String)attributes.get("bkg_style")));
    String borderRgb = (isNumeric((String)attributes.get("border_rgb"), true) ? (String)attributes.get("border_rgb") : decodeText((String)attributes.get("border_rgb")));
    String borderThick = (isNumeric((String)attributes.get("border_thick"), false) ? (String)attributes.get("border_thick") : decodeText((String)attributes.get("border_thick")));
    String bkgFocusedRgbStart = (isNumeric((String)attributes.get("bkg_focused_rgb_start"), true) ? (String)attributes.get("bkg_focused_rgb_start") : decodeText((String)attributes.get("bkg_focused_rgb_start")));
    String bkgFocusedRgbEnd = (isNumeric((String)attributes.get("bkg_focused_rgb_end"), true) ? (String)attributes.get("bkg_focused_rgb_end") : decodeText((String)attributes.get("bkg_focused_rgb_end")));
    String bkgFocusedStyle = (isNumeric((String)attributes.get("bkg_focused_style"), false) ? (String)attributes.get("bkg_focused_style") : decodeText((String)attributes.get("bkg_focused_style")));
    String borderFocusedRgb = (isNumeric((String)attributes.get("border_focused_rgb"), true) ? (String)attributes.get("border_focused_rgb") : decodeText((String)attributes.get("border_focused_rgb")));
    String borderFocusedThick = (isNumeric((String)attributes.get("border_focused_thick"), false) ? (String)attributes.get("border_focused_thick") : decodeText((String)attributes.get("border_focused_thick")));
    String bkgWrapRgbStart = (isNumeric((String)attributes.get("bkg_wrap_rgb_start"), true) ? (String)attributes.get("bkg_wrap_rgb_start") : decodeText((String)attributes.get("bkg_wrap_rgb_start")));
    String bkgWrapRgbEnd = (isNumeric((String)attributes.get("bkg_wrap_rgb_end"), true) ? (String)attributes.get("bkg_wrap_rgb_end") : decodeText((String)attributes.get("bkg_wrap_rgb_end")));
    String bkgWrapStyle = (isNumeric((String)attributes.get("bkg_wrap_style"), false) ? (String)attributes.get("bkg_wrap_style") : decodeText((String)attributes.get("bkg_wrap_style")));
    String borderWrapRgb = (isNumeric((String)attributes.get("border_wrap_rgb"), true) ? (String)attributes.get("border_wrap_rgb") : decodeText((String)attributes.get("border_wrap_rgb")));
    String borderWrapThick = (isNumeric((String)attributes.get("border_wrap_thick"), false) ? (String)attributes.get("border_wrap_thick") : decodeText((String)attributes.get("border_wrap_thick")));

    commandBuffer = new String();
    // Every missing value defaults to -1 except the three styles, which default to 5, so a color
    // with uid c1 alone gives 906&.c1&.-1&.-1&.5&.-1&.-1&. repeated for each state.
    commandBuffer = "906&."+new StringBuffer().append(colorId).append("&.").append((bkgRgbStart != null ? bkgRgbStart : "-1")).append("&.").append((bkgRgbEnd != null ? bkgRgbEnd : "-1")).append("&.").append((bkgStyle != null ? bkgStyle : "5")).append("&.").append((borderRgb != null ? borderRgb : "-1")).append("&.").append((borderThick != null ? borderThick : "-1")).append("&.").append((bkgFocusedRgbStart != null ? bkgFocusedRgbStart : "-1")).append("&.").append((bkgFocusedRgbEnd != null ? bkgFocusedRgbEnd : "-1")).append("&.").append((bkgFocusedStyle != null ? bkgFocusedStyle : "5")).append("&.").append((borderFocusedRgb != null ? borderFocusedRgb : "-1")).append("&.").append((borderFocusedThick != null ? borderFocusedThick : "-1")).append("&.").append((bkgWrapRgbStart != null ? bkgWrapRgbStart : "-1")).append("&.").append((bkgWrapRgbEnd != null ? bkgWrapRgbEnd : "-1")).append("&.").append((bkgWrapStyle != null ? bkgWrapStyle : "5")).append("&.").append((borderWrapRgb != null ? borderWrapRgb : "-1")).append("&.").append((borderWrapThick != null ? borderWrapThick : "-1")).append("&.").toString();
    commandCount = 0;
    parseCommand(commandBuffer, 1);
    handleCommand(7);
    advanceProgress();
    showProgress(0, 0);
    // Called after the color is handled and before the tables are cleared, as the last step for
    // this block.
    advanceFrame();
    attributes = null;
    imageCache = null;
  }
}
