/*
 * Loads interface definitions from an XML model resource into this canvas's buffers by driving a
 * pull parser through the document. Each recognised top-level element (form, template group, font,
 * timer, color, image array, scrollbar, default form, listener URL) goes to its own loader.
 * findRow is the public entry: it makes room in the page, color and font tables, asks parseModel
 * for one form uid, then passes the resolved buffer slot to loadLevel. Loaders such as
 * loadScrollbar use findElement to gather attributes and child texts into two hashtables, then
 * encode the values as a command string for parseCommand.
 */
package app.screen;

import xml.pull.api.ModelException;
import xml.parser.impl.FormModel;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * The parser state is shared by parseModel, findElement and every element loader: model,
 * parseState, currentText, statusText and the two hashtables. Two loads running at once on one
 * instance would overwrite each other's position and collected values.
 */
public abstract class FormCanvas extends Canvas {
	
	/**
	 * findRow opens this through getClass().getResourceAsStream, so it is a classpath resource
	 * path. The leading slash makes it absolute instead of relative to this class's package.
	 */
	private String modelPath = "/model.xml";			//apuntador al archivo XML que contine las interfaces
	private FormModel model = null;							//referencia al parser XML
	/**
	 * parseModel throws unless the first event is 2 and treats 2 as an element start. findElement
	 * stops on a 3 whose name matches, takes text from a 4, and every loop ends on 1.
	 */
	private int parseState;									//variable que captura y guarda el estado del parser en secuencia
	private String currentText;									//variable que guarda el texto leido del elemento actual
	private String statusText;									//variable que guarda el nombre del elemento actual en lowercase
	/**
	 * findElement fills this with the lowercased names of child elements mapped to their non-blank
	 * text; loadScrollbar reads anchor, color_id, x_coord and the other values from it.
	 */
	private Hashtable attributes;							//tabla que guarda los textos de los elementos leidos
	/**
	 * findElement puts the raw XML attribute name/value pairs of every start tag it passes into
	 * this table, so a later attribute with the same name replaces an earlier one.
	 */
	private Hashtable imageCache;							//tabla que guarda los atributos de los elementos leidos
	/**
	 * This table is rebuilt at the start of every parseModel call and set to null in its finally
	 * block, so it exists only while a parse is running.
	 */
	private Hashtable aliasTable;							//tabla con alias de palabras a codigos internos

	/**
	 * parseModel skips template_group elements once itemCount reaches this limit; it starts equal
	 * to drawLimit.
	 */
	private int templateLimit = drawLimit;					//cantidad de elementos Template Group
	/**
	 * parseModel skips timer elements once colorSlot reaches this value.
	 */
	private int bottom = 8;							//cantidad de elementos Timer Item
	/**
	 * parseModel skips font elements once fontCount reaches this value.
	 */
	private int padding = 8;							//cantidad de elementos Font Item
	/**
	 * parseModel skips img_array elements once frameCountTotal reaches this value.
	 */
	private int margin = 8;							//cantidad de elementos Image Arrays Item
	/**
	 * parseModel skips color elements once colorCount reaches this value, and findRow clears the
	 * color table when frameCount reaches it.
	 */
	private int spacing = 100;							//cantidad de elementos Color Item
	/**
	 * Forms and scrollbars share this cap on cellTotal; when findRow sees the cap reached, it
	 * calls reset(false) before loading.
	 */
	private int cellLimit = drawLimit;						//cantidad de elementos Form y Scrollbar

	public Display display;								//pantalla en la que se dibuja

	/**
	 * Stays -1 until an update load reads a default_form element that has a uid.
	 */
	private int defaultFormUid = -1;						//form UID por default
	
	/**
	 * appendText replaces this value with the url attribute of the listener element, but only
	 * during update loads.
	 */
	private String listenerUrl = "http://listener.example/app/applistener.php";				//URL del listener de aplicacion
	
	protected Timer timer;											//referencia a clase q implementa el timer
	protected AnimationTask listener;				//referencia a clase q implementa el timer tarea
	protected int[] buffer;
	protected int dataSize;
	
	protected boolean paused2;
	protected boolean dirty3;
	protected boolean loading;
	protected boolean dirty4;
	protected boolean dirty5;
	protected boolean loaded;
	protected boolean enabled;
	protected boolean confirmed;
	/**
	 * Both findRow and parseModel set this true on entry and false on exit.
	 */
	private boolean dismissed;//indica que hay una carga en curso
	protected boolean active;
	
	protected int scrollX;
	protected int scrollY;
	protected int cursorRow;
	protected int columnCount;
	protected int keyAction;
	/**
	 * Holds the '&.'-separated command most recently built by a loader and passed to parseCommand.
	 */
	private String commandBuffer;								//buffer de comandos
	private int[][] pageTable;
	private int cellTotal;
	private int frameCount;
	private int labelOffset;
	private int itemCount;
	/**
	 * Reset to 0 before each parseCommand call, so parsing starts at the first field.
	 */
	private int commandCount;										//posicion de carga de comandos
	/**
	 * Set from the steps attribute of the application element before any other element is loaded.
	 */
	private int expectedCount;										//cantidad de pasos para el progress tracking
	private int[][] colorTable;
	private int[][] fontTable2;
	private int colorSlot = 0;
	private int frameCountTotal = 0;
	private int fontCount = 0;
	private int colorCount = 0;
	private int colorRefs = 0;
	private int dataIndexD = 0;
	private int dataIndexE = 0;
	/**
	 * Read in pairs: the finally block of parseModel checks only the even slots, which hold
	 * element type codes such as 900.
	 */
	private int[] commandStack;
	private int defsCount = 0;										//cantidad de definiciones en commandStack
	/**
	 * Buffer slot of the form that findRow loaded most recently, as returned by resolveIndex(901).
	 */
	private int formIndex = -1;
	/**
	 * findRow sets this to 2 before it loads a form.
	 */
	private int inputMode = 7;							//el modo de ingreso de datos en los item 
	private Runtime runtime = Runtime.getRuntime();					//la instancia de runtime activa
	/**
	 * Only the latest reading from recordFreeMemory is kept.
	 */
	private long freeMemory;										//memoria libre actualmente
	
	
	/**
	 * Loads the scrollbar whose start tag the parser is on. It takes the uid from the tag's
	 * attribute, collects the rest up to the closing scrollbar tag, and encodes everything as a
	 * command with type code 900. Afterwards it steps the progress tracker.
	 */
	private void loadScrollbar() throws ModelException, IOException {
		this.releaseTimer();
		// The uid is stored in attributes before findElement runs, then read back from there
		// together with the other values.
		String uid = this.findValue("uid");
		this.attributes.put("uid", uid);
		// Leaves the parser on the closing scrollbar tag, so the next() at the bottom of
		// parseModel's loop moves past it.
		this.findElement("scrollbar");
	
		//obtenemos los valores de la nueva definicion
		uid = 				(String) this.attributes.get("uid");	
		// Each value is used as given when isNumeric accepts it and is otherwise passed through
		// decodeText. Every result that is null gets a default when the command string is built
		// below.
		String anch = 		!isNumeric((String) this.attributes.get("anchor"), 			false) ? decodeText((String) this.attributes.get("anchor")) : (String) this.attributes.get("anchor");
		String color = 		!isNumeric((String) this.attributes.get("color_id"), 		false) ? decodeText((String) this.attributes.get("color_id")) : (String) this.attributes.get("color_id");
		String panx = 		!isNumeric((String) this.attributes.get("x_coord"), 		false) ? decodeText((String) this.attributes.get("x_coord")) : (String) this.attributes.get("x_coord");
		String pany = 		!isNumeric((String) this.attributes.get("y_coord"), 		false) ? decodeText((String) this.attributes.get("y_coord")) : (String) this.attributes.get("y_coord");
		String height = 	!isNumeric((String) this.attributes.get("height"), 			false) ? decodeText((String) this.attributes.get("height")) : (String) this.attributes.get("height");
		String width = 		!isNumeric((String) this.attributes.get("width"), 			false) ? decodeText((String) this.attributes.get("width")) : (String) this.attributes.get("width");
		String start = 		!isNumeric((String) this.attributes.get("min"), 			false) ? decodeText((String) this.attributes.get("min")) : (String) this.attributes.get("min");
		String end = 		!isNumeric((String) this.attributes.get("max"), 			false) ? decodeText((String) this.attributes.get("max")) : (String) this.attributes.get("max");
		String actual = 	!isNumeric((String) this.attributes.get("start_at"), 		false) ? decodeText((String) this.attributes.get("start_at")) : (String) this.attributes.get("start_at");

		this.commandBuffer = new String();
		// Fields are joined with '&.' in a fixed order: 900, uid, anchor, color, x, y, height,
		// width, min, max, start_at. With uid 5 and only color_id 2 present, the result is
		// "900&.5&.4&.2&.-1&.-1&.-1&.6&.-1&.-1&.-1&.".
		this.commandBuffer = 
				"900&." + 
				uid + "&." + 
				(anch != null ? anch : "4") + "&." + 
				color + "&." +
				(panx != null ? panx : "-1") + "&." +
				(pany != null ? pany : "-1") + "&." +
				(height != null ? height : "-1") + "&." +
				(width != null ? width : "6") + "&." +
				(start != null ? start : "-1") + "&." +
				(end != null ? end : "-1") + "&." +
				(actual != null ? actual : "-1") + "&.";
		this.commandCount = 0;
		this.parseCommand(this.commandBuffer, 1);

		this.handleCommand(10);

		// Each loaded scrollbar counts as one progress step.
		this.advanceProgress();
		this.showProgress(0, 0);
		this.nextStep();
	
		//borramos las vars temporales que ya no seran necesarias
		this.attributes = null;
		// findElement writes into both tables, so they must be created again before any loader
		// calls it.
		this.imageCache = null;
	}
	
	
	/**
	 * Moves the parser forward until it reaches the end tag whose lowercased name equals s, or the
	 * end of the document. Only the parser's name is lowercased, so s must already be lowercase.
	 * Each start tag it passes adds its attributes to imageCache and its first non-blank text to
	 * attributes.
	 */
	private void findElement(String s) throws ModelException, IOException {
		//variable que guarda el primer evento de parseo loop
		this.parseState = this.model.getEventType();
		//variable que controla la salida del loop de primer parseo
		boolean done = false;
		
		//loop que comienza el parsing de los atributos dentro del elemento
		while (this.parseState != 1 && !done) {
			//terminamos al cerrar el elemento buscado
			if (this.parseState == 3 && readText().toLowerCase().compareTo(s) == 0) {
				done = true;
				break;
			}
			//toma los atributos
			if (!done && this.parseState == 2) {
				currentText = null;
				
				// The lowercased tag name becomes the key for the text found below.
				statusText = readText().toLowerCase();
				//recorremos los atributos del elemento actual
				for (int i = 0; i < this.model.getAttributeCount(); i++) {
					String key = this.model.getAttributeName(i);		//clave del atributo
					String value = this.model.getAttributeValue(i);		//valor del atributo
					if (key != null) {
						this.imageCache.put(key, value);
					}
				}

				
				// Scans forward until the first text event, an end tag, or the end of the
				// document. The first text reached, even inside a nested element, is taken as this
				// tag's text.
				this.parseState = this.model.getEventType();
				boolean found = false;
				//comenzamos a correr el contenido del elemento hasta su texto
				while (this.parseState != 3 && this.parseState != 1 && !found) {
					this.model.next();
					this.parseState = this.model.getEventType();
					if (this.parseState == 4) {
						currentText = this.model.getText();
						found = true;
						break;
					}
				}
				
				//guardamos el texto bajo el nombre del elemento
				if (currentText != null && currentText.trim().length() > 0) {
					this.attributes.put(statusText, currentText);
				}
			}
			// After the inner scan the parser sits on the text, on an end tag or at the end of the
			// document, and this next() moves past it.
			if (!done)	{
				//leemos el siguiente
				this.model.next();
				this.parseState = this.model.getEventType();
			}
		}
	}
	
	
	/**
	 * Lee el XML desde el stream y lo parsea
	 **/
	private int parseModel(InputStream stream, int parseType, int howMany, boolean update) {
		// parseType selects one element kind by code, -1 accepts every kind, and howMany is a uid
		// to stop at. The codes are 901 form, 907 template_group, 905 font, 903 timer, 906 color,
		// 904 img_array and 900 scrollbar. Passing 0 for both turns on load-all mode.
		Integer num = new Integer(0);
		int ret = 0;
		int atricCount = 0;
		boolean all = false;
		
		this.dismissed = true;
		//comprobamos si estamos bien seteados
		if (howMany != -1 && parseType != -1) {
			ret = -9;
		}
		
		//seteamos que es una carga de todos los formularios al buffer
		if (howMany == 0 && parseType == 0) {
			howMany = parseType = -1;
			all = true;
		}
	
		//cargamos los alias de palabra - codigo
		aliasTable = new Hashtable();
		aliasTable.put("yes", 							"1");
		aliasTable.put("no", 							"0");
		aliasTable.put("vertical", 						"1");
		aliasTable.put("tiled", 						"2");
		aliasTable.put("fixed", 						"1");
		aliasTable.put("even", 							"2");
		aliasTable.put("none", 							"0");
		aliasTable.put("fadeout", 						"1");
		aliasTable.put("fadein", 						"2");
		aliasTable.put("movesmooth", 					"3");
		aliasTable.put("onshow", 						"1");
		aliasTable.put("onhide", 						"2");
		aliasTable.put("once", 							"3");
		aliasTable.put("once_and_never_again", 			"2");
		aliasTable.put("forever", 						"1");
		aliasTable.put("undef", 						"-1");
		aliasTable.put("undefined", 					"-1");
		aliasTable.put("unknown", 						"-1");
		aliasTable.put("-1", 							"-1");
		aliasTable.put("null", 							"0");
		//comandos
		aliasTable.put("goto", 							"1");
		aliasTable.put("goto_absolute", 				"5");
		aliasTable.put("exit_app", 						"55");
		aliasTable.put("exitapp",						"55");
		aliasTable.put("exit",							"55");
		aliasTable.put("open_url",						"66");
		aliasTable.put("goback", 						"2");
		aliasTable.put("change_button_state_and_show_its_form", "3");
		aliasTable.put("change_form_state_and_show_form", 		"4");
		aliasTable.put("set_attr", 										"6");
		aliasTable.put("set_cookie",									"13");
		aliasTable.put("goto_and_show_in_dropdown_mode", 				"8");
		aliasTable.put("rethink_heights", 								"9");
		aliasTable.put("delete",										"10");
		aliasTable.put("forced_delete",									"11");
		aliasTable.put("avoid_deletion",								"15");
		aliasTable.put("set_dflt_form", 								"12");
		aliasTable.put("set_zajag_url",									"875");
		aliasTable.put("set_db_flag_on",								"321");
		aliasTable.put("set_db_flag_off",								"320");
		aliasTable.put("set_orientation",								"768");
		aliasTable.put("set_orientation_repaint",						"769");
		aliasTable.put("switch_orientation_repaint",					"770");
		aliasTable.put("set_language",									"526");
		aliasTable.put("set_encryption_key",							"362");
		aliasTable.put("set_focus_on_element",							"327");
		//acciones sobre mensajes
		aliasTable.put("act_default",									"100");
		aliasTable.put("act_dflt",										"100");
		aliasTable.put("act_def",										"100");
		aliasTable.put("circular_nav",									"99");
		//definiciones especiales
		aliasTable.put("custom",										"3232");
		aliasTable.put("cust",											"3232");
		//alineaciones y anclas
		aliasTable.put("left",											"3");
		aliasTable.put("right",											"4");
		aliasTable.put("hcentered",										"6");
		aliasTable.put("vcentered",										"7");
		aliasTable.put("absolute",										"8");
		aliasTable.put("aln_default",									"");
		aliasTable.put("aln_dflt",										"");
		aliasTable.put("aln_def",										"");
		aliasTable.put("top",											"1");
		aliasTable.put("bottom",										"2");

		//animaciones
		aliasTable.put("nofx",											"0");
		aliasTable.put("wrap",											"2");
		aliasTable.put("scroll",										"1");
		aliasTable.put("towhite",										"2");

		aliasTable.put("fromwhite",										"3");

		//animaciones MScreens
		aliasTable.put("plain",											"1");
		aliasTable.put("centered",										"4");
		
		aliasTable.put("nofill",										"5");
		aliasTable.put("transp",										"5");
		aliasTable.put("transparent",									"5");

		//comandos guardar de cookies
		aliasTable.put("erase",						"2");
		aliasTable.put("save_allform",				"3");
		aliasTable.put("save_only_me",				"4");
		aliasTable.put("erase_allform",				"5");

		//sonidos
		aliasTable.put("play",							"66759");
		aliasTable.put("stop",							"66786");
		aliasTable.put("exec_hecl",						"66100");
		aliasTable.put("exec_hecl_blocking",			"66115");
		aliasTable.put("stop_hecl",						"66200");
	
		try {
			//creamos el parser
			this.model = new FormModel();
			//seteamos el input con el archivo
			model.setInput(new InputStreamReader(stream));
			
			//nos preparamos para empezar a parsear
			model.next();
			if (this.model.getEventType() != 2) {
				throw new Exception("Illegal XML state: " + this.model.getPositionDescription() + ", " + this.model.getEventType());
			}
			
			//loop que comienza el parsing
			//variable que controla la salida del loop de primer parseo
			boolean done = false;
			boolean knownTag = false;
			// Every branch sets knownTag, so the test at the bottom of the loop always holds and
			// next() runs on every pass. This steps past the end tag that a loader leaves behind.
			while (this.model.getEventType() != 1 && !done) {
				knownTag = false;
	
				//guardamos el texto actual
				String tag = readText();
				//leemos el siguiente tipo de evento/elemento
				this.parseState = this.model.getEventType();
	
				//comenzamos a correr la data
				if (this.parseState == 2) {
					if (tag.toLowerCase().compareTo("application") == 0) {
						//mangeamos la barra de progreso
						String total = this.findValue("steps");
						if (total != null) {
							//linkeamos el tracker de progreso
							int steps = Integer.parseInt(total);
							this.confirm();
							this.expectedCount = steps;
							this.showProgress(0, 0);
						}
						knownTag = true;
					}
					else if (tag.toLowerCase().compareTo("form") == 0) {
						// Example of a targeted call with uid 7 over forms 3, 5 and 7: forms 3 and
						// 5 each add one progress step, form 7 is parsed, and done ends the loop.
						// A form with no uid neither loads nor counts. With howMany -1 and
						// load-all off, every form is parsed until cellTotal reaches cellLimit.
						if (
								(parseType == 901 || parseType == -1) && 
								this.cellTotal < this.cellLimit
						) {
							String s = this.findValue("uid");
							if (howMany != -1) {
								if (s != null) {
									if (Integer.parseInt(s) == howMany) {
										this.parseForm();
										done = true;
										ret = 0;
									} else {
										this.advanceProgress();
										this.showProgress(0, 0);
									}
								}
							} else 
								//loop para determinar nro de formularios a cargar en cola
								if (all == true) {
								//cuantificamos por cada uno
								atricCount = 0;
		
								if (s != null) {
									atricCount = Integer.parseInt(s);
								}
								
								//comprobamos si ya esta en cola (buffer actual) el form parseado
								if (!this.containsPair(901, atricCount)) {
									this.advanceProgress();
									this.showProgress(0, 0);
								} else {
									this.parseForm();
									ret = 0;
								}

							} else {
								this.parseForm();
								ret = 0;
							}
						}
						knownTag = true;
					}
					
					else if (tag.toLowerCase().compareTo("template_group") == 0) {
						if (
								(parseType == 907 || parseType == -1) && 
								this.itemCount < this.templateLimit
						) {
							String s = this.findValue("uid");
							if (howMany != -1) {
								if (s != null) {
									if (Integer.parseInt(s) == howMany) {
										this.parseTemplateGroup();
										done = true;
										ret = 0;
									} else {
										this.advanceProgress();
										this.showProgress(0, 0);
									}
								}
							} else 
								//loop para determinar nro de formularios a cargar en cola
								if (all == true) {
								//cuantificamos por cada uno
								atricCount = 0;
		
								if (s != null) {
									atricCount = Integer.parseInt(s);
								}
								
								//comprobamos si ya esta en cola (buffer actual) el elemento parseado
								if (!this.containsPair(907, atricCount)) {
									this.advanceProgress();
									this.showProgress(0, 0);
								} else {
									this.parseTemplateGroup();
									ret = 0;
								}

							} else {
								this.parseTemplateGroup();
								ret = 0;
							}
						}
						knownTag = true;
					}

					else if (tag.toLowerCase().compareTo("font") == 0) {
						if (
								(parseType == 905 || parseType == -1) && 
								this.fontCount < this.padding
						) {
							String s = this.findValue("uid");
							if (howMany != -1) {
								if (s != null) {
									if (Integer.parseInt(s) == howMany) {
										this.parseFont();
										done = true;
										ret = 0;
									} else {
										this.advanceProgress();
										this.showProgress(0, 0);
									}
								}
							} else 
								//loop para determinar nro de formularios a cargar en cola
								if (all == true) {
								//cuantificamos por cada uno
								atricCount = 0;
		
								if (s != null) {
									atricCount = Integer.parseInt(s);
								}
								
								//comprobamos si ya esta en cola (buffer actual) el elemento parseado
								if (!this.containsPair(905, atricCount)) {
									this.advanceProgress();
									this.showProgress(0, 0);
								} else {
									this.parseFont();
									done = true;
									ret = 0;
								}

							} else {
								this.parseFont();
								ret = 0;
							}
						}
						knownTag = true;
					}
					
					else if (tag.toLowerCase().compareTo("timer") == 0) {
						if (
								(parseType == 903 || parseType == -1) && 
								this.colorSlot < this.bottom
						) {
							String s = this.findValue("uid");
							if (howMany != -1) {
								if (s != null) {
									if (Integer.parseInt(s) == howMany) {
										this.parseTimer();
										done = true;
										ret = 0;
									} else {
										this.advanceProgress();
										this.showProgress(0, 0);
									}
								}
							} else 
								//loop para determinar nro de formularios a cargar en cola
								if (all == true) {
								//cuantificamos por cada uno
								atricCount = 0;
		
								if (s != null) {
									atricCount = Integer.parseInt(s);
								}
								
								//comprobamos si ya esta en cola (buffer actual) el elemento parseado
								if (!this.containsPair(903, atricCount)) {
									this.advanceProgress();
									this.showProgress(0, 0);
								} else {
									this.parseTimer();
									ret = 0;
								}

							} else {
								this.parseTimer();
								ret = 0;
							}
						}
						knownTag = true;
					}
					else if (tag.toLowerCase().compareTo("color") == 0) {
						if (
								(parseType == 906 || parseType == -1) && 
								this.colorCount < this.spacing
						) {
							String s = this.findValue("uid");
							if (howMany != -1) {
								if (s != null) {
									if (Integer.parseInt(s) == howMany) {
										this.parseColor();
										done = true;
										ret = 0;
									} else {
										this.advanceProgress();
										this.showProgress(0, 0);
									}
								}
							} else 
								//loop para determinar nro de formularios a cargar en cola
								if (all == true) {
								//cuantificamos por cada uno
								atricCount = 0;
		
								if (s != null) {
									atricCount = Integer.parseInt(s);
								}
								
								//comprobamos si ya esta en cola (buffer actual) el elemento parseado
								if (!this.containsPair(906, atricCount)) {
									this.advanceProgress();
									this.showProgress(0, 0);
								} else {
									this.parseColor();
									ret = 0;
								}

							} else {
								this.parseColor();
								ret = 0;
							}
						}
						knownTag = true;
					}
					else if (tag.toLowerCase().compareTo("img_array") == 0) {
						if (
								(parseType == 904 || parseType == -1) && 
								this.frameCountTotal < this.margin
						) {
						String s = this.findValue("uid");
						if (howMany != -1) {
							if (s != null) {
								if (Integer.parseInt(s) == howMany) {
									this.parseAll();
									done = true;
									ret = 0;
								} else {
									this.advanceProgress();
									this.showProgress(0, 0);
								}
							}
						} else 
							//loop para determinar nro de formularios a cargar en cola
							if (all == true) {
							//cuantificamos por cada uno
							atricCount = 0;

							if (s != null) {
								atricCount = Integer.parseInt(s);
							}
							
							//comprobamos si ya esta en cola (buffer actual) el elemento parseado
							if (!this.containsPair(904, atricCount)) {
								this.advanceProgress();
								this.showProgress(0, 0);
							} else {
								this.parseAll();
								ret = 0;
							}

						} else {
							this.parseAll();
							ret = 0;
						}
						}
						knownTag = true;
					}
					else if (tag.toLowerCase().compareTo("scrollbar") == 0) {
						if (
								(parseType == 900 || parseType == -1) && 
								this.cellTotal < this.cellLimit
						) {
						String s = this.findValue("uid");
						if (howMany != -1) {
							if (s != null) {
								if (Integer.parseInt(s) == howMany) {
									this.loadScrollbar();
									done = true;
									ret = 0;
								} else {
									this.advanceProgress();
									this.showProgress(0, 0);
								}
							}
						} else 
							//loop para determinar nro de formularios a cargar en cola
							if (all == true) {
							//cuantificamos por cada uno
							atricCount = 0;

							if (s != null) {
								atricCount = Integer.parseInt(s);
							}
							
							//comprobamos si ya esta en cola (buffer actual) el elemento parseado
							if (!this.containsPair(900, atricCount)) {
								this.advanceProgress();
								this.showProgress(0, 0);
							} else {
								this.loadScrollbar();
								ret = 0;
							}

						} else {
							this.loadScrollbar();
							ret = 0;
						}
						}
						knownTag = true;
					}
					//tambien para la definicion del form por defecto
					else if (tag.toLowerCase().compareTo("default_form") == 0) {
						// This element is read only on update loads, so findRow, which passes
						// false, never changes the default form.
						if (update) {
							String s = this.findValue("uid");
							if (s != null) {
								this.defaultFormUid = (
									s != null ? 
									Integer.parseInt(s) : 
									-1
								);
								this.advanceProgress();
								this.showProgress(0, 0);
							}
						}
						knownTag = true;
					}
					//y para la URL del listener
					else if (tag.toLowerCase().compareTo("zajag") == 0) {
						if (update) {
							String s = this.findValue("url");
							if (s != null) {
								// Only a non-null url reaches appendText, and only then does the
								// element count as a progress step.
								this.appendText(s);
								this.advanceProgress();
								this.showProgress(0, 0);
							}
						}
						knownTag = true;
					}
					else {
						knownTag = true;
					}
				}
				
				if ((this.parseState == 2 && knownTag) || !(this.parseState == 2)) {
					//leemos el siguiente evento/elemento
					this.model.next();
				}
			}
	
			} catch (ModelException e) {
				System.err.println("XML Pull Parsing Error: " + e);
				e.printStackTrace();
			} catch (IOException e) {
				System.err.println("XML Parsing Error: " + e);
				e.printStackTrace();
			} catch (Exception e) {
				System.err.println("XML generic Error: " + e);
				e.printStackTrace();
			} finally {
				try {
					this.aliasTable = null;
					this.model = null;

					//si todas las definiciones en cola son scrollbar, la carga se da por exitosa
					if (
							this.defsCount > 0
					) {
						boolean run = true;
						for (int i = 0; i < this.defsCount; i +=2) {
							if (this.commandStack[i] != 900) {
								run = false;
								break;
							}
						}

						if (run == true) {
							ret = 0;
						}
					}
					
					//por ultimo si fue una carga de todos, limpiamos el buffer
					if (all == true) {
						// Only load-all calls empty the queue; targeted calls leave it for later
						// containsPair checks.
						FormCanvas.clearArray(this.commandStack);
						this.defsCount = 0;
					}

					this.dismissed = false;
				} catch (Exception e) {
				}
			}
		
		// Cleared again outside the finally block because the inner catch hides any failure that
		// happens before the earlier reset.
		this.dismissed = false;
		this.recordFreeMemory();
		System.gc();
		// One reading is taken before and one after the collection, and only the later one is
		// kept.
		this.recordFreeMemory();
		return ret;
	}

	/**
	 * Loads the form with uid limit into the page buffer and activates it. It returns parseModel's
	 * negative result when the uid is not found; otherwise it returns loadLevel's result for the
	 * slot that resolveIndex gives.
	 */
	public final int findRow(int blockSize, int limit) {
		int ret = 0;
		this.dismissed = true;
		//verificamos si el buffer esta lleno
		if (this.cellTotal >= this.cellLimit) 
			this.reset(false);
		
		if (
				this.cellTotal < this.cellLimit
		) {
			//limpiamos la tabla de colores
			if (this.frameCount >= this.spacing) {
				this.colorRefs = 0;
				this.colorCount = 0;
				this.clearEntries(this.colorTable, true);
			}
			//limpiamos la tabla de fuentes
			if (this.labelOffset >= 50) {
				this.dataIndexE = 0;
				this.dataIndexD = 0;
				this.clearEntries(this.fontTable2, true);
			}
		}

		//especificamos el tipo de edicion que se va hacer en el Form
		this.inputMode = 2;

		//cargamos los datos de los elementos a utilizar en el form
		if ((ret = parseModel(this.getClass().getResourceAsStream(this.modelPath), 901, limit, false)) >= 0) {
			int index = this.resolveIndex(901);
			this.formIndex = index;
			//si el buffer esta al maximo encolamos el form cargado
			if (this.cellTotal >= this.cellLimit) {
				// Queues the loaded form when the buffer is at its limit. Column 1 of the slot's
				// row is used both as the first argument and in the command text; for a value of
				// 12 the text is "15&|12&|901".
				this.enqueue(
						this.pageTable[index][1], 
						901, 
						0, 
						901, 
						1 << 13, 
						"15" + "&|" + this.pageTable[index][1] + "&|" + "901", 
						2, 
						1
				);
			}

			// Set again because parseModel cleared it on exit, and it must stay true while
			// loadLevel runs.
			this.dismissed = true;
			ret = this.loadLevel(index, false);
		}
	
		this.dismissed = false;
		return ret;
	}
	
	
	protected final void recordFreeMemory() {
		freeMemory = runtime.freeMemory();//guardamos la memoria libre actual
	}
								
	
	private void appendText(String data) {
		// A null argument leaves the current listener URL unchanged.
		if (data != null) {
			listenerUrl = data;
		}
	}
}
