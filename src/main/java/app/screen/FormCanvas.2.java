/*
 * Turns one form element and its buttons section, read through a FormModel, into flat text records
 * that are handed to parseCommand and then handleCommand. parseForm resolves each attribute from
 * the formProps and animatedFormProps tables. A value that isNumeric accepts is kept as written;
 * any other value goes through decodeText or decodeAlignment. The fields are then joined with "&."
 * separators behind a "901" or "902" prefix. Each element yields two records: the first is parsed
 * in mode 1 and the second in mode 2, after which handleCommand runs with 2 for the form and 3 for
 * each button.
 */
package app.screen;

import engine.core.ModelException;
import engine.parser.FormModel;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Keeps the parsing state that parseForm shares across its steps: the model being read, the last
 * event type, the two attribute tables, the record under construction, its parse index and the id
 * of the last button.
 */
public abstract class FormCanvas extends Canvas {
   /**
    * Source of parse events; parseForm reads its current event type after readText to tell whether
    * it is positioned on the buttons section or on a button.
    */
   private FormModel que = null;
   /**
    * Event type last copied from que; parseForm compares it with 2, 3 and 1 to find where the
    * buttons section starts and when the button loop stops.
    */
   private int nodeType;
   private String prefix;
   /**
    * Attribute table for the element being parsed. parseForm writes the uid into it before
    * parseSections runs and sets it to null when it finishes, so it must be non-null again before
    * the next call.
    */
   private Hashtable formProps;
   /**
    * Second attribute table, read for the *_param keys, startat, the img, txt and img_onfocus
    * alignment keys and txt_fx; parseForm also sets it to null when it finishes.
    */
   private Hashtable animatedFormProps;
   /**
    * Receives the form's uid in parseForm; its integer value plus 4 becomes the id of the first
    * button that has no uid of its own.
    */
   private String xorKey;
   /**
    * Id of the last button processed, kept as decimal text so that the next button without a uid
    * can take it plus 1; parseForm sets it to null at both its start and its end.
    */
   private String id;
   public Display display;
   protected Timer timer;
   protected AnimationTask animationTask;
   protected int[] screenMemBuffer;
   protected int screenMemSize;
   protected boolean cacheOK = false;
   protected boolean cacheReady = false;
   protected boolean cacheInUse = false;
   protected boolean solutionMatrixReady = false;
   protected boolean solutionListReady = false;
   protected boolean sequenceReady = false;
   /**
    * Record text rebuilt before every parseCommand call: twice for the form and twice for each
    * button.
    */
   private String message;
   /**
    * Parse index that is zeroed before a record is passed to parseCommand in mode 1.
    */
   private int parsePosition = 0;

   /**
    * Attribute keys looked up in formProps or animatedFormProps while the form and button records
    * are built.
    */
   private static final String RGB_TEXT_FOCUSED = "rgb_text_focused";
   private static final String LEFT_PARAM = "left_param";
   private static final String RIGHT_PARAM = "right_param";
   private static final String UP_PARAM = "up_param";
   private static final String DOWN_PARAM = "down_param";
   private static final String SAVE_SESSION = "save_session";

   private static final String UID_PROPERTY = "uid";

   private static final String FONT_UNFOCUSED = "font_unfocused";
   private static final String RGB_TEXT_UNFOCUSED = "rgb_text_unfocused";

    private static final String STARTAT = "startat";
    private static final String FIRE_PARAM = "fire_param";
    private static final String VALIDATOR_MASK = "validator_mask";
    private static final String VALIDATOR_PARAM = "validator_param";

    private static final String HIDDEN_PARAM = "hidden_param";
    private static final String ALLOWS_DELETE = "allows_delete";

    private static final String TEMPLATE_ID = "template_id";
    private static final String BKGIMG_ID = "bkgimg_id";

    /**
     * Reads the form element and then its buttons section, and dispatches two records per element.
     * Precondition: formProps and animatedFormProps are non-null on entry, because the uid is
     * stored into formProps before anything else, and both are null on return. ModelException and
     * IOException from the helpers propagate; a non-numeric id inside the button loop is only
     * logged.
     */
    private void parseForm() throws ModelException, IOException {
        // Clearing id means the first button of this form without a uid is numbered from this
        // form's uid, not from the previous form's last button.
        id = null;
        releaseTimer();

        // The form uid is read first and stored in two places: xorKey, the base for generated
        // button ids, and formProps, where the first record reads it back.
        String uid = findValue(UID_PROPERTY);
        xorKey = uid;
        formProps.put(UID_PROPERTY, uid);
        // Every value used below is looked up in the two tables after parseSections has run for
        // the form element, so all lookups must follow this call.
        parseSections("form");

        String uid1 = (String) formProps.get(UID_PROPERTY);
        // Each attribute follows one rule: a value that isNumeric accepts is kept as written, and
        // anything else goes through decodeText. A missing key yields whatever isNumeric and
        // decodeText give for null. Only a null result makes the record use its default.
        String templateimageIDproperty = FormCanvas.isNumeric((String) formProps.get(
                                                                     TEMPLATE_ID), false) ?
            (String) formProps.get(TEMPLATE_ID) :
            decodeText((String) formProps.get(
                    TEMPLATE_ID));
        String focusable = FormCanvas.isNumeric((String) formProps.get(
                "focusable"), false) ? (String) formProps.get(
                "focusable") : decodeText((String) formProps.get("focusable"));
        String x_coord = FormCanvas.isNumeric((String) formProps.get("x_coord"),
                                              false) ?
                         (String) formProps.get("x_coord") : decodeText((String)
                formProps.get("x_coord"));
        String y_coord = FormCanvas.isNumeric((String) formProps.get("y_coord"),
                                              false) ?
                         (String) formProps.get("y_coord") :
                         decodeText((String) formProps.get("y_coord"));
        String height = FormCanvas.isNumeric((String) formProps.get("height"),
                                             false) ?
                        (String) formProps.get("height") : decodeText((String)
                formProps.get("height"));
        String width = FormCanvas.isNumeric((String) formProps.get("width"),
                                            false) ?
                       (String) formProps.get("width") : decodeText((String)
                formProps.get("width"));
        String color_id = FormCanvas.isNumeric((String) formProps.get(
                "color_id"), false) ? (String) formProps.get(
                "color_id") : decodeText((String) formProps.get("color_id"));
        String bkgimg_id = FormCanvas.isNumeric((String) formProps.get(
                BKGIMG_ID), false) ? (String) formProps.get(
                BKGIMG_ID) : decodeText((String) formProps.get(BKGIMG_ID));
        String layoutproperty = FormCanvas.isNumeric((String) formProps.get(
                "layout"), false) ? (String) formProps.get("layout") :
                                decodeText((String) formProps.get("layout"));
        String distribution = FormCanvas.isNumeric((String) formProps.get(
                "distribution"), false) ? (String) formProps.get(
                "distribution") : decodeText((String) formProps.get(
                "distribution"));
        String pixels_in_between_elements = FormCanvas.isNumeric((String)
                formProps.get(
                        "pixels_in_between_elements"), false) ?
                                            (String) formProps.get(
                "pixels_in_between_elements") : decodeText((String)
                formProps.get(
                        "pixels_in_between_elements"));
        String visualfx_onshow = FormCanvas.isNumeric((String) formProps.get(
                "visualfx_onshow"), false) ? (String) formProps.get(
                "visualfx_onshow") : decodeText((String) formProps.get(
                "visualfx_onshow"));
        String visualfx_onhide = FormCanvas.isNumeric((String) formProps.get(
                "visualfx_onhide"), false) ? (String) formProps.get(
                "visualfx_onhide") : decodeText((String) formProps.get(
                "visualfx_onhide"));
        String visualfx_smoothness = FormCanvas.isNumeric((String) formProps.
                get("visualfx_smoothness"), false) ?
                                     (String) formProps.get(
                "visualfx_smoothness") : decodeText((String) formProps.get(
                "visualfx_smoothness"));
        // These locals only rename the values resolved above, and their names do not match the
        // attributes: method holds x_coord, border holds color_id and reload holds layout. The
        // record order is uid, constant 1, constant 0, template_id, focusable, x_coord, y_coord,
        // height, width, color_id, bkgimg_id, layout, distribution, pixels_in_between_elements,
        // visualfx_onshow, visualfx_onhide, visualfx_smoothness.
        String transparent = visualfx_onhide;
        String collapsable = visualfx_onshow;
        String qwerty_keyboard = pixels_in_between_elements;
        String wrap = distribution;
        String reload = layoutproperty;
        String active_menu = bkgimg_id;
        String border = color_id;
        String backgroundcolor = width;
        String otherimages = height;
        String submitmessage = y_coord;
        String method = x_coord;
        String orientation = focusable;
        String commandParamFormSend = templateimageIDproperty;
        String generalCommandIDProperty = uid1;
        FormCanvas EXPRESSIONCOMMANDCODE = this;
        // Every field, including the last, is followed by "&.". With uid 7 and every other value
        // null, the record reads 901&.7&.1&.0&.-1&.1&.-1&.-1&.-1&.-1&.-1&.-1&.1&.2&.2&.0&.0&.1&.
        // which is 18 fields.
        EXPRESSIONCOMMANDCODE.message = new String();
        // Records are "&."-separated fields; missing attributes fall back to defaults
        EXPRESSIONCOMMANDCODE.message = "901" + '&' + "." +
                                        generalCommandIDProperty + '&' + "." +
                                        1 + '&' + "." + 0 + '&' + "." +
                                        (commandParamFormSend != null ?
                                         commandParamFormSend : "-1") + '&' +
                                        "." +
                                        (orientation != null ? orientation :
                                         "1") +
                                        '&' + "." +
                                        (method != null ? method : "-1") +
                                        '&' + "." +
                                        (submitmessage != null ?
                                         submitmessage :
                                         "-1") + '&' + "." +
                                        (otherimages != null ? otherimages :
                                         "-1") + '&' + "." +
                                        (backgroundcolor != null ?
                                         backgroundcolor : "-1") + '&' +
                                        "." + (border != null ? border : "-1") +
                                        '&' + "." +
                                        (active_menu != null ? active_menu :
                                         "-1") + '&' + "." +
                                        (reload != null ? reload : "1") +
                                        '&' + "." +
                                        (wrap != null ? wrap : "2") +
                                        '&' + "." +
                                        (qwerty_keyboard != null ?
                                         qwerty_keyboard : "2") +
                                        '&' + "." +
                                        (collapsable != null ? collapsable : "0") +
                                        '&' + "." +
                                        (transparent != null ? transparent : "0") +
                                        '&' + "." +
                                        (visualfx_smoothness != null ?
                                         visualfx_smoothness : "1") + '&' +
                                        ".";

        // Zeroed so that parsing of this new record starts from its first field rather than from
        // where the previous record left off.
        EXPRESSIONCOMMANDCODE.parsePosition = 0;

        // Mode 1 is used for the first record of every element and mode 2 for the second;
        // handleCommand runs only after the second.
        EXPRESSIONCOMMANDCODE.parseCommand(EXPRESSIONCOMMANDCODE.message, 1);
        // The form uid is read back here because it is the fallback for default_focus in the
        // second record.
        String question = (String) formProps.get(UID_PROPERTY);
        // Second form record: the action keys, default_focus, timer_id, save_session and
        // allows_delete come from formProps, while fire_param, the four direction params and
        // startat come from animatedFormProps. hidden_param is taken raw without isNumeric or
        // decodeText.
        String timer_id = FormCanvas.isNumeric((String) formProps.get(
                "action_fire"), false) ? (String) formProps.get(
                "action_fire") : decodeText((String) formProps.get(
                "action_fire"));
        String continuation = FormCanvas.isNumeric((String) animatedFormProps.
                get(FIRE_PARAM), false) ? (String) animatedFormProps.get(
                FIRE_PARAM) : decodeText((String) animatedFormProps.get(
                FIRE_PARAM));
        String entered = FormCanvas.isNumeric((String) formProps.get(
                "default_focus"), false) ? (String) formProps.get(
                "default_focus") : decodeText((String) formProps.get(
                "default_focus"));
        String body = FormCanvas.isNumeric((String) formProps.get("action_up"),
                                           false) ?
                      (String) formProps.get("action_up") : decodeText((String)
                formProps.get("action_up"));
        String key = FormCanvas.isNumeric((String) animatedFormProps.get(
                UP_PARAM), false) ?
                     (String) animatedFormProps.get(UP_PARAM) : decodeText((String)
                animatedFormProps.get(
                        UP_PARAM));
        String answer = FormCanvas.isNumeric((String) formProps.get(
                "action_down"), false) ?
                        (String) formProps.get("action_down") : decodeText((String)
                formProps.get("action_down"));
        String charski = FormCanvas.isNumeric((String) animatedFormProps.get(
                DOWN_PARAM), false) ?
                         (String) animatedFormProps.get(DOWN_PARAM) : decodeText((String)
                animatedFormProps.get(
                        DOWN_PARAM));
        String exec = FormCanvas.isNumeric((String) formProps.get("action_left"),
                                           false) ?
                      (String) formProps.get("action_left") : decodeText((String)
                formProps.get("action_left"));
        String prober = FormCanvas.isNumeric((String) animatedFormProps.get(
                LEFT_PARAM), false) ?
                        (String) animatedFormProps.get(LEFT_PARAM) : decodeText((String)
                animatedFormProps.get(
                        LEFT_PARAM));
        String _lineEnd = FormCanvas.isNumeric((String) formProps.get(
                "action_right"), false) ?
                          (String) formProps.get("action_right") : decodeText((String)
                formProps.get("action_right"));
        String state = FormCanvas.isNumeric((String) animatedFormProps.get(
                RIGHT_PARAM), false) ?
                       (String) animatedFormProps.get(RIGHT_PARAM) : decodeText((String)
                animatedFormProps.get(
                        RIGHT_PARAM));
        String relocd = FormCanvas.isNumeric((String) formProps.get(
                "timer_id"), false) ?
                        (String) formProps.get("timer_id") : decodeText((String)
                formProps.get("timer_id"));
        String thiss = FormCanvas.isNumeric((String) animatedFormProps.get(
                STARTAT), false) ?
                       (String) animatedFormProps.get(STARTAT) : decodeText((String)
                animatedFormProps.get(
                        STARTAT));
        String closing = FormCanvas.isNumeric((String) formProps.get(
                SAVE_SESSION), false) ?
                         (String) formProps.get(SAVE_SESSION) :
                         decodeText((String) formProps.get(SAVE_SESSION));
        String tokenize = (String) formProps.get(HIDDEN_PARAM);
        String treestructure = FormCanvas.isNumeric((String) formProps.get(
                ALLOWS_DELETE), false) ?
                               (String) formProps.get(ALLOWS_DELETE) :
                               decodeText((String) formProps.get(ALLOWS_DELETE));
        // Again these only rename values: timer_id holds action_fire, relocd holds timer_id, thiss
        // holds startat and closing holds save_session. The field order is action_fire,
        // fire_param, default_focus, action_up, up_param, action_down, down_param, action_left,
        // left_param, action_right, right_param, timer_id, startat, save_session, hidden_param,
        // allows_delete.
        String transparent1 = treestructure;
        String active_menu1 = tokenize;
        String reload1 = closing;
        String wrap1 = thiss;
        String qwerty_keyboard1 = relocd;
        String collapsable1 = state;
        String visualfx_smoothness2 = _lineEnd;
        String transparent2 = prober;
        String reload2 = exec;
        String wrap2 = charski;
        String qwerty_keyboard2 = answer;
        String collapsable2 = key;
        String child = body;
        String posts = entered;
        String evtIdentifier = continuation;
        String applicationTypeProperty = timer_id;
        String form_id = question;
        FormCanvas lastCommand = this;
        // Direction actions default to 100 and their params to 0, and default_focus falls back to
        // the form uid rather than to a constant. With only uid 7 known, the record reads
        // 901&.0&.0&.7&.100&.0&.100&.0&.100&.0&.100&.0&.-1&.-1&.0&. &.1&. where the blank field is
        // hidden_param.
        lastCommand.message = new String();
        lastCommand.message = "901" + '&' + "." +
                              (applicationTypeProperty != null ?
                               applicationTypeProperty : "0")
                              + '&' + "." +
                              (evtIdentifier != null ?
                               evtIdentifier : "0") + '&' +
                              "." +
                              (posts != null ? posts : form_id) + '&' +
                              "." +
                              (child != null ? child : "100") +
                              '&' + "." +
                              (collapsable2 != null ?
                               collapsable2 : "0") + '&' +
                              "." +
                              (qwerty_keyboard2 != null ?
                               qwerty_keyboard2 : "100") +
                              '&' + "." +
                              (wrap2 != null ? wrap2 : "0") +
                              '&' + "." +
                              (reload2 != null ? reload2 : "100") +
                              '&' + "." +
                              (transparent2 != null ?
                               transparent2 : "0") + '&' +
                              "." +
                              (visualfx_smoothness2 != null ?
                               visualfx_smoothness2 :
                               "100") + '&' + "." +
                              (collapsable1 != null ?
                               collapsable1 : "0") + '&' +
                              "." +
                              (qwerty_keyboard1 != null ?
                               qwerty_keyboard1 :
                               "-1") + '&' + "." +
                              (wrap1 != null ? wrap1 : "-1") +
                              '&' + "." +
                              (reload1 != null ? reload1 : "0") +
                              '&' + "." +
                              (active_menu1 != null ?
                               active_menu1 : " ") + '&' +
                              "." +
                              (transparent1 != null ?
                               transparent1 : "1") + '&' +
                              ".";

        // The second record is parsed in mode 2 before handleCommand(2) is called for the form;
        // buttons later pass 3 instead.
        lastCommand.parseCommand(lastCommand.message, 2);
        this.handleCommand(2);

        // advanceProgress and showProgress(0, 0) are called once per dispatched element: once here
        // for the form and once per button below.
        advanceProgress();
        showProgress(0, 0);

        this.releaseTimer();

        // The reader must now be on the start of the buttons section. The test reduces to this:
        // unless the event type is 2 and the tag is buttons, call matchesTag(null, "form") once
        // and read again.
        String tag = readText();
        nodeType = que.getEventType();
        if (nodeType != 2 ||
            tag.toLowerCase().compareTo("buttons") != 0 && nodeType == 2) {
            matchesTag(null, "form");
            tag = readText();
            nodeType = que.getEventType();
        }
        // If no buttons tag is found with event type 2, the whole button loop is skipped and the
        // method goes straight to the cleanup.
        if (tag.toLowerCase().compareTo("buttons") == 0 &&
            nodeType == 2) {

            // Runs until event type 3 is seen together with the tag buttons, or until event type
            // 1; the test uses the nodeType field and the last tag read.
            while ((nodeType != 3 ||
                    tag.toLowerCase().compareTo("buttons") != 0) &&
                   nodeType != 1) {
                // The next text is read inside the condition, so each pass consumes one item. Only
                // a button tag seen while nodeType is 2 is handled as a button.
                if ((tag = readText()).toLowerCase().compareTo(
                        "button") == 0 &&
                    nodeType == 2) {
                    String buttonUid;
                    // A button's own uid is written over the value in formProps; when the button
                    // has none, put is skipped because Hashtable rejects null values.
                    if ((buttonUid = findValue(
                            "uid")) != null) {
                        this.formProps.put("uid",
                                buttonUid);
                    }
                    // All attribute lookups for this button follow this call, in both tables.
                    parseSections("button");
                    // current and target both refer to this object: one is used for the id logic
                    // and the other for building the records, with no difference in effect.
                    FormCanvas current = this;
                    FormCanvas target = this;
                    // Without a uid in formProps, an id is generated: the first one is the form
                    // uid plus 4 and later ones are the previous id plus 1. With form uid 10,
                    // buttons without a uid get 14, 15 and 16. A button with uid 20 sets id to 20,
                    // so the next one without a uid gets 21.
                    if (target.formProps.get("uid") == null) {
                        Integer integer = new Integer(
                                0);
                        if (target.id ==
                            null) {
                            // If the text is not decimal, the NumberFormatException is printed to
                            // standard error with its stack trace, id keeps its previous value and
                            // parsing continues.
                            try {
                                target.id =
                                        String.
                                        valueOf(
                                                Integer.
                                                parseInt(
                                                        target.
                                                        xorKey) +
                                                4);
                            } catch (NumberFormatException numberformatexception) {
                                System.err.
                                        println(
                                                "Exception: " +
                                                numberformatexception);
                                numberformatexception.
                                        printStackTrace();
                            }
                        } else {
                            try {
                                target.id =
                                        String.
                                        valueOf(
                                                Integer.
                                                parseInt(target.id) +
                                                1);
                            } catch (NumberFormatException numberformatexception1) {
                                System.err.
                                        println(
                                                "Exception: " +
                                                numberformatexception1);
                                numberformatexception1.
                                        printStackTrace();
                            }
                        }
                    } else {
                        // An explicit uid is copied as text without a numeric check, and it
                        // becomes the base for the next generated id.
                        target.id = (String)
                                    target.formProps.get(
                                            "uid");
                    }

                    // First button record order: id, focusable, anchor, a constant 0, editable,
                    // x_coord, y_coord, color_id, bkgimg_id, img_alignment, height, width,
                    // btn_alignment, font_unfocused, rgb_text_unfocused, font_focused,
                    // rgb_text_focused, text, txt_alignment, txt_fx, img_onfocus_id,
                    // img_onfocus_alignment, visualfx_onshow, visualfx_onhide,
                    // visualfx_smoothness. The id is the only field with no default.
                    String t_uniqueID = current.id;
                    String focusable1 = FormCanvas.isNumeric((String)
                            current.formProps.get("focusable"), false)
                            ? (String) current.formProps.get("focusable")
                            : current.decodeText((String)
                                    current.formProps.get("focusable"));
                    String anchor = FormCanvas.isNumeric((String)
                            current.formProps.get("anchor"), false)
                            ? (String) current.formProps.get("anchor")
                            : current.decodeText((String)
                                    current.formProps.get("anchor"));
                    String editable = FormCanvas.isNumeric((String)
                            current.formProps.get("editable"), false)
                            ? (String) current.formProps.get("editable")
                            : current.decodeText((String)
                                    current.formProps.get("editable"));
                    String x_coord1 = FormCanvas.isNumeric((String)
                            current.formProps.get("x_coord"), false)
                            ? (String) current.formProps.get("x_coord")
                            : current.decodeText((String)
                                    current.formProps.get("x_coord"));
                    String y_coord1 = FormCanvas.isNumeric((String)
                            current.formProps.get("y_coord"), false)
                            ? (String) current.formProps.get("y_coord")
                            : current.decodeText((String)
                                    current.formProps.get("y_coord"));
                    String color_id1 = FormCanvas.isNumeric((String)
                            current.formProps.get("color_id"), false)
                            ? (String) current.formProps.get("color_id")
                            : current.decodeText((String)
                                    current.formProps.get("color_id"));
                    String bkgimg_id1 = FormCanvas.isNumeric((String)
                            current.formProps.get(BKGIMG_ID), false)
                            ? (String) current.formProps.get(BKGIMG_ID)
                            : current.decodeText((String)
                                    current.formProps.get(BKGIMG_ID));
                    // Non-numeric values for img_alignment, btn_alignment and txt_alignment go
                    // through decodeAlignment instead of decodeText. img_alignment and
                    // txt_alignment come from animatedFormProps, and btn_alignment comes from
                    // formProps.
                    String img_alignment = FormCanvas.isNumeric((String)
                            current.animatedFormProps.get("img_alignment"), false)
                            ? (String) current.animatedFormProps.get("img_alignment")
                            : current.decodeAlignment((String)
                                    current.animatedFormProps.get("img_alignment"));
                    String height2 = FormCanvas.isNumeric((String)
                            current.formProps.get("height"), false)
                            ? (String) current.formProps.get("height")
                            : current.decodeText((String)
                                    current.formProps.get("height"));
                    String width2 = FormCanvas.isNumeric((String)
                            current.formProps.get("width"), false)
                            ? (String) current.formProps.get("width")
                            : current.decodeText((String)
                                    current.formProps.get("width"));
                    String btn_alignment = FormCanvas.isNumeric((String)
                            current.formProps.get("btn_alignment"), false)
                            ? (String) current.formProps.get("btn_alignment")
                            : current.decodeAlignment((String)
                                    current.formProps.get("btn_alignment"));
                    String font_unfocused = FormCanvas.isNumeric((String)
                            current.formProps.get(FONT_UNFOCUSED), false)
                            ? (String) current.formProps.get(FONT_UNFOCUSED)
                            : current.decodeText((String)
                                    current.formProps.get(FONT_UNFOCUSED));
                    // Only the two rgb_text keys pass true as the second argument to isNumeric;
                    // every other lookup passes false.
                    String rgb_text_unfocused = FormCanvas.isNumeric((String)
                            current.formProps.get(RGB_TEXT_UNFOCUSED), true)
                            ? (String) current.formProps.get(RGB_TEXT_UNFOCUSED)
                            : current.decodeText((String)
                                    current.formProps.get(RGB_TEXT_UNFOCUSED));
                    String font_focused = FormCanvas.isNumeric((String)
                            current.formProps.get("font_focused"), false)
                            ? (String) current.formProps.get("font_focused")
                            : current.decodeText((String)
                                    current.formProps.get("font_focused"));
                    String rgb_text_focused = FormCanvas.isNumeric((String)
                            current.formProps.get(RGB_TEXT_FOCUSED), true)
                            ? (String) current.formProps.get(RGB_TEXT_FOCUSED)
                            : current.decodeText((String)
                                    current.formProps.get(RGB_TEXT_FOCUSED));
                    // text is copied raw, without isNumeric or decodeText; a missing text becomes
                    // a single space in the record.
                    String text = (String)
                                  current.formProps.
                                  get("text");
                    String txt_alignment1 = FormCanvas.isNumeric((String)
                            current.animatedFormProps.get("txt_alignment"), false)
                            ? (String) current.animatedFormProps.get("txt_alignment")
                            : current.decodeAlignment((String)
                                    current.animatedFormProps.get("txt_alignment"));
                    String txt_fx1 = FormCanvas.isNumeric((String)
                            current.animatedFormProps.get("txt_fx"), false)
                            ? (String) current.animatedFormProps.get("txt_fx")
                            : current.decodeText((String)
                                    current.animatedFormProps.get("txt_fx"));
                    String img_onfocus_id = FormCanvas.isNumeric((String)
                            current.formProps.get("img_onfocus_id"), false)
                            ? (String) current.formProps.get("img_onfocus_id")
                            : current.decodeText((String)
                                    current.formProps.get("img_onfocus_id"));
                    String img_onfocus_alignment = FormCanvas.isNumeric((String)
                            current.animatedFormProps.get("img_onfocus_alignment"), false)
                            ? (String) current.animatedFormProps.get("img_onfocus_alignment")
                            : current.decodeText((String)
                                    current.animatedFormProps.get("img_onfocus_alignment"));
                    String visualfx_onshow1 = FormCanvas.isNumeric((String)
                            current.formProps.get("visualfx_onshow"), false)
                            ? (String) current.formProps.get("visualfx_onshow")
                            : current.decodeText((String)
                                    current.formProps.get("visualfx_onshow"));
                    String visualfx_onhide1 = FormCanvas.isNumeric((String)
                            current.formProps.get("visualfx_onhide"), false)
                            ? (String) current.formProps.get("visualfx_onhide")
                            : current.decodeText((String)
                                    current.formProps.get("visualfx_onhide"));
                    String visualfx_smoothness1 = FormCanvas.isNumeric((String)
                            current.formProps.get("visualfx_smoothness"), false)
                            ? (String) current.formProps.get("visualfx_smoothness")
                            : current.decodeText((String)
                                    current.formProps.get("visualfx_smoothness"));
                    // With id 14 and every other value null, the record reads
                    // 902&.14&.1&.0&.0&.0&.-1&.-1&.-1&.-1&.3&.-1&.-1&.3&.-1&.000000&.-1&.cccccc&.
                    // &.3&.1&.-1&.3&.0&.0&.1&. where the blank field is text.
                    current.message = new String();
                    current.message = "902" + '&' + "." +
                                t_uniqueID + '&' + "." +
                                (focusable1 != null ? focusable1 :
                                 "1") + '&' + "." +
                                (anchor != null ? anchor : "0") +
                                '&' + "." + "0" + '&' + "." +
                                (editable != null ? editable : "0") +
                                '&' + "." +
                                (x_coord1 != null ? x_coord1 : "-1") +
                                '&' + "." +
                                (y_coord1 != null ? y_coord1 : "-1") +
                                '&' + "." +
                                (color_id1 != null ? color_id1 :
                                 "-1") + '&' + "." +
                                (bkgimg_id1 != null ? bkgimg_id1 : "-1") +
                                '&' + "." +
                                (img_alignment != null ? img_alignment : "3") +
                                '&' + "." +
                                (height2 != null ? height2 : "-1") + '&' +
                                "." +
                                (width2 != null ? width2 :
                                 "-1") + '&' + "." +
                                (btn_alignment != null ? btn_alignment : "3") +
                                '&' + "." +
                                (font_unfocused != null ?
                                 font_unfocused : "-1") + '&' + "." +
                                (rgb_text_unfocused != null ?
                                 rgb_text_unfocused : "000000") +
                                '&' + "." +
                                (font_focused != null ?
                                 font_focused : "-1") + '&' + "." +
                                (rgb_text_focused != null ? rgb_text_focused :
                                 "cccccc") + '&' + "." +
                                (text != null ? text : " ") + '&' +
                                "." +
                                (txt_alignment1 != null ? txt_alignment1 :
                                 "3") + '&' + "." +
                                (txt_fx1 != null ? txt_fx1 : "1") + '&' +
                                "." +
                                (img_onfocus_id != null ?
                                 img_onfocus_id : "-1") + '&' + "." +
                                (img_onfocus_alignment != null ?
                                 img_onfocus_alignment : "3") +
                                '&' + "." +
                                (visualfx_onshow1 != null ? visualfx_onshow1 :
                                 "0") + '&' + "." +
                                (visualfx_onhide1 != null ?
                                 visualfx_onhide1 : "0") +
                                '&' +
                                "." +
                                (visualfx_smoothness1 != null ?
                                 visualfx_smoothness1 : "1") + '&' +
                                ".";

                    // Zeroed again, as for the form, before this button's first record is parsed
                    // in mode 1.
                    current.parsePosition = 0;

                    current.parseCommand(current.message, 1);
                    // The fire action comes from getFireAction rather than from a table lookup;
                    // only a null result falls back to 0 in the record.
                    String fire_action = current.getFireAction();
                    String fire_param = FormCanvas.isNumeric((String)
                            current.animatedFormProps.get(FIRE_PARAM), false)
                            ? (String) current.animatedFormProps.get(FIRE_PARAM)
                            : current.decodeText((String)
                                    current.animatedFormProps.get(FIRE_PARAM));
                    String action_up = FormCanvas.isNumeric((String)
                            current.formProps.get("action_up"), false)
                            ? (String) current.formProps.get("action_up")
                            : current.decodeText((String)
                                    current.formProps.get("action_up"));
                    String up_param = FormCanvas.isNumeric((String)
                            current.animatedFormProps.get(UP_PARAM), false)
                            ? (String) current.animatedFormProps.get(UP_PARAM)
                            : current.decodeText((String)
                                    current.animatedFormProps.get(UP_PARAM));
                    String action_down = FormCanvas.isNumeric((String)
                            current.formProps.get("action_down"), false)
                            ? (String) current.formProps.get("action_down")
                            : current.decodeText((String)
                                    current.formProps.get("action_down"));
                    String down_param = FormCanvas.isNumeric((String)
                            current.animatedFormProps.get(DOWN_PARAM), false)
                            ? (String) current.animatedFormProps.get(DOWN_PARAM)
                            : current.decodeText((String)
                                    current.animatedFormProps.get(DOWN_PARAM));
                    String action_left = FormCanvas.isNumeric((String)
                            current.formProps.get("action_left"), false)
                            ? (String) current.formProps.get("action_left")
                            : current.decodeText((String)
                                    current.formProps.get("action_left"));
                    String left_param = FormCanvas.isNumeric((String)
                            current.animatedFormProps.get(LEFT_PARAM), false)
                            ? (String) current.animatedFormProps.get(LEFT_PARAM)
                            : current.decodeText((String)
                                    current.animatedFormProps.get(LEFT_PARAM));
                    String action_right = FormCanvas.isNumeric((String)
                            current.formProps.get("action_right"), false)
                            ? (String) current.formProps.get("action_right")
                            : current.decodeText((String)
                                    current.formProps.get("action_right"));
                    String right_param = FormCanvas.isNumeric((String)
                            current.animatedFormProps.get(RIGHT_PARAM), false)
                            ? (String) current.animatedFormProps.get(RIGHT_PARAM)
                            : current.decodeText((String)
                                    current.animatedFormProps.get(RIGHT_PARAM));
                    String validator_mask = FormCanvas.isNumeric((String)
                            current.formProps.get(VALIDATOR_MASK), false)
                            ? (String) current.formProps.get(VALIDATOR_MASK)
                            : current.decodeText((String)
                                    current.formProps.get(VALIDATOR_MASK));
                    // validator_param and hidden_param are taken raw from their tables:
                    // validator_param defaults to -1 and hidden_param to a single space.
                    String validator_param = (String)
                                             current.
                                             animatedFormProps.
                                             get(
                    VALIDATOR_PARAM);
                    String save_session = FormCanvas.isNumeric((String)
                            current.formProps.get(SAVE_SESSION), false)
                            ? (String) current.formProps.get(SAVE_SESSION)
                            : current.decodeText((String)
                                    current.formProps.get(SAVE_SESSION));
                    String hidden_param = (String)
                                          current.
                                          formProps.
                                          get(
                    HIDDEN_PARAM);
                    // Second button record order: fire action, fire_param, then action and param
                    // for up, down, left and right, then validator_mask, validator_param,
                    // save_session and hidden_param. With nothing set it reads
                    // 902&.0&.0&.100&.0&.100&.0&.100&.0&.100&.0&.-1&.-1&.0&. &. and it has no
                    // default_focus, timer_id, startat or allows_delete fields.
                    current.message = new String();
                    current.message = "902" + '&' + "." +
                                (fire_action != null ? fire_action :
                                 "0") + '&' + "." +
                                (fire_param != null ?
                                 fire_param : "0") +
                                '&' + "." +
                                (action_up != null ? action_up : "100") +
                                '&' + "." +
                                (up_param != null ? up_param :
                                 "0") + '&' + "." +
                                (action_down != null ? action_down : "100") +
                                '&' + "." +
                                (down_param != null ? down_param :
                                 "0") + '&' + "." +
                                (action_left != null ? action_left : "100") +
                                '&' + "." +
                                (left_param != null ?
                                 left_param :
                                 "0") + '&' + "." +
                                (action_right != null ? action_right : "100") + '&' +
                                "." +
                                (right_param != null ?
                                 right_param : "0") +
                                '&' + "." +
                                (validator_mask != null ?
                                 validator_mask : "-1") +
                                '&' + "." +
                                (validator_param != null ? validator_param : "-1") +
                                '&' + "." +
                                (save_session != null ? save_session :
                                 "0") + '&' + "." +
                                (hidden_param != null ? hidden_param :
                                 " ") + '&' + ".";

                    // Both button records must have been parsed before handleCommand runs; it
                    // receives 3 for a button, where the form passed 2.
                    current.parseCommand(current.message, 2);
                    current.handleCommand(3);

                    advanceProgress();
                    showProgress(0, 0);

                    this.releaseTimer();

                    // continue skips the matchesTag call below, so a button is followed directly
                    // by the next read in the loop condition.
                    continue;
                }

                // Any item other than a button start is passed to matchesTag with the buttons tag,
                // and the next text is read before the loop test runs again.
                matchesTag(null, "buttons");
                tag = readText();
            }
        }

        // After the buttons section, advanceRowA runs and the per-form state is cleared. Clearing
        // id restarts numbering from the next form's uid. The two tables are set to null, so the
        // caller must supply them again before parseForm runs another time.
        advanceRowA();
        id = null;
        formProps = null;
        animatedFormProps = null;
    }
}
