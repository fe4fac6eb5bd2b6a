/*
 * A Swing desktop previewer for lockscreen theme manifests. Startup reads a small settings XML for
 * screen size, theme path and font, asks the user to confirm the size, then builds a window with a
 * black display pane of that size and a tabbed control panel. Each Preview click resets the preset
 * variables from the controls and the clock, then walks the chosen manifest's top-level tags to
 * build labels, images, buttons and groups on layered panes, and rebuilds the config.xml tab.
 * Numeric attributes go through arParser, which draws on the shared maps presets, cpbVars,
 * mapVariables and alItems. The same fields back screenshots into the preview folder and packaging
 * of the theme folders into an mtz zip.
 */
package tornerix;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import sun.font.Font2D;
import sun.font.FontManager;
import sun.font.FontManagerFactory;
import sun.font.PhysicalFont;

/**
 * Implements ItemListener only for the three include check boxes of the zip dialog;
 * itemStateChanged flips the matching want flag. All parse methods share state through the fields
 * below rather than through return values.
 */
public class MiuiTester implements ItemListener{
	/**
	 * Upper character count for every numeric text field through DocumentSizeFilter, and also the
	 * column count given to the two control-panel input fields.
	 */
	int MAX = 32;
	
	JFrame jfWindow;
	JLayeredPane jlpDisplay;
	JPanel jpControlPanel;
	JPanel jpConfigPanel;
	JTabbedPane jtpToggle;
	JTextField jtfMissed_calls, jtfUnread_texts;
	JSlider slLevel;
	JLabel slideLevel;
	JComboBox cCategory;
	String category;
	// Text for actual values
	JLabel lMissed_calls, lUnread_texts, lLevel, lCategory, lAmpm, lMonth;
	JLabel lDay_of_week, lTime, lTime_sys;
	
	JCheckBox cbWP, cbPRE, cbFont;
	/**
	 * Kept across createZip calls: each dialog seeds its fresh check boxes from these, and
	 * itemStateChanged flips them, so the last choice is offered again.
	 */
	boolean wantWP = false,  wantPRE = false, wantFont = false;
	/**
	 * Loaded by getConfigFileContent as a plain 12-point font of the saved name and replaced from
	 * the font chooser; parseText and parseDateTime take its name and default size from here.
	 * Preview refuses to run while it is null.
	 */
	Font font;
	
	/**
	 * Set only when the first program argument is exactly "debug"; it gates the verbose tracing in
	 * the parse methods.
	 */
	private static boolean debug = false;
	
	/**
	 * Replaced by a fresh Calendar in setDateVars at each Preview, so the date presets reflect the
	 * moment the button was pressed.
	 */
	Calendar c = Calendar.getInstance();	
	/**
	 * System variable values by name, all as longs. screen_width and screen_height come from the
	 * settings file; the rest are filled by setSystemVars and the Preview handler. parseText falls
	 * back to this map last when resolving paras.
	 */
	Map <String, Long> presets = new HashMap<String, Long>();
	/**
	 * Set from the Open XML chooser; stays null until a manifest is chosen, and the Preview
	 * handler checks it before parsing.
	 */
	File FManifest;
	/**
	 * config.xml in the same folder as the manifest; assigned together with FManifest, so it is
	 * non-null whenever Preview gets past its check.
	 */
	File FConfig;
	/**
	 * advancedFolder is the manifest's own folder, folder is its parent with a trailing separator,
	 * and the other three are subfolders of folder; all are derived in the Open XML handler.
	 */
	String advancedFolder, folder, preFolder, wpFolder, fontFolder;
	/**
	 * Absolute path of the first default lock wallpaper found when a manifest is opened; while
	 * null, the display stays plain black.
	 */
	String background = null;
	/**
	 * The settings file name is relative, so it resolves against the process working directory.
	 */
	String config = ".config";	// Config file to save path and such		
	String mtzName = "my_theme.mtz";
	String descFile = "description.xml";
	String sConfigXML = "config.xml";
	File configFile = new File(config);
	/**
	 * Suffix for preview image names; it starts at 0 on every run and grows by one per screenshot.
	 */
	int screenshot = 0;
	/**
	 * False until the first Preview; it keeps the Screenshot, Create mtz and Toggle Buttons
	 * buttons from being added more than once.
	 */
	boolean bParse = false;
	
	/**
	 * Built in setFuncEvaluator at the end of init, before the user can press Preview; every
	 * numeric attribute in the parse methods goes through it.
	 */
	ArithParser arParser;
	
	/**
	 * Variables from ContentProviderBinder queries and from the config.xml tab, keyed by name.
	 * parseText checks this map first when resolving paras.
	 */
	Map<String, TypeVal> cpbVars = new HashMap<String, TypeVal>();	
	/**
	 * VarArray variable name to an absolute index into alItems; parseVA offsets each index by the
	 * items already collected from earlier VarArrays.
	 */
	Map<String, Integer> mapVariables = new HashMap<String, Integer>();
	/**
	 * Hold the attributes of the Var being read; as fields they keep their previous value when a
	 * Var lacks name or index.
	 */
	String varName;
	int varIndex;
	/**
	 * Items of all VarArrays in one flat list; listItemsLength is its size after the latest
	 * VarArray and serves as the offset for the next one.
	 */
	ArrayList <TypeVal> alItems = new ArrayList<TypeVal>();
	int listItemsLength;
	/**
	 * Type of the VarArray being parsed, taken from its first attribute and given to each of its
	 * items.
	 */
	String sVararrayType, itemValue;
	
	/**
	 * Names of ElementGroups and MusicControls to their panes. Trigger listeners look targets up
	 * here when the mouse event fires, and a later group with the same name replaces the earlier
	 * entry.
	 */
	Map<String, JLayeredPane> jlpElementGroup = new HashMap<String, JLayeredPane>();
	
	// x,y,w,h
	Map<String, Bounds> elementVariables = new HashMap<String, Bounds>();
	
	// Database Stuff
	String sys_db = "systemCPs.db";	
	/**
	 * Opened per ContentProviderBinder in parseCPB and closed at its end.
	 */
	Connection conn;
	/**
	 * Result of the latest binder query, left on its first row so parseCPBVars can read columns
	 * from it.
	 */
	ResultSet columns;
	
	/**
	 * Coordinate readout on the display; parse removes everything from the display and adds this
	 * label back on top.
	 */
	JLabel mousePosition;
	/**
	 * Every TransparentButton made by parseButton; the list is never cleared, so Toggle Buttons
	 * also reaches buttons from earlier previews.
	 */
	ArrayList <TransparentButton> lsButtons = new ArrayList<TransparentButton>();
	
	/**
	 * Parses one optional argument: "debug" enables tracing, and "--help" prints INSTRUCTIONS.txt
	 * from the working directory and exits. It then builds the tester, whose constructor shows the
	 * size dialog and the window, and polls the pointer for the coordinate label.
	 */
	public static void main(String[] args) 
	{		
		if(args.length > 0)
		{
			if(args[0].equals("debug"))
			{
				debug = true;
			}
			else if(args[0].equals("--help"))
			{
				// If the instructions file cannot be read, only an error line is printed; the
				// program exits either way.
				try 
				{
					BufferedReader in = new BufferedReader(new FileReader("INSTRUCTIONS.txt"));
					String k;
					
					while ((k = in.readLine()) != null) 
					{
				        System.out.println(k);
					}
				}
				catch (IOException e) 
				{
					System.out.println("Error reading instruction file!");
				}
				
				System.exit(0);
			}
		}
		
		// The constructor exits the JVM itself on Cancel, so the loop below runs only with a
		// visible window.
		MiuiTester g = new MiuiTester();
		
		// Never ends; the program stops through the frame's EXIT_ON_CLOSE or a System.exit
		// elsewhere.
		while(true)
		{
			PointerInfo info = MouseInfo.getPointerInfo();
			Point location = info.getLocation();
			// The display's screen origin is read on each pass, so moving the window keeps the
			// readout right. Example: display at screen (60, 80) and pointer at (160, 230) gives
			// "100, 150".
			int a = g.jlpDisplay.getLocationOnScreen().x;
			int b = g.jlpDisplay.getLocationOnScreen().y;
			
			// Both edges are inclusive, so a pointer exactly on the right or bottom edge still
			// shows coordinates (width and height themselves).
			if(location.x >= a && location.x <= (a+g.jlpDisplay.getWidth()) && location.y >= b && location.y <= (b+g.jlpDisplay.getHeight()))
			{				
				g.mousePosition.setText((location.x-a)+", "+(location.y-b));
			}
			else
			{
				g.mousePosition.setText("?, ?");
			}
		}
	}

	/**
	 * Reads the settings before anything else, since presets must hold screen_width and
	 * screen_height for the dialog and for init. The size fields accept only digits, up to MAX
	 * characters.
	 */
	public MiuiTester()
	{
		// Check if the config file exists
		if(!configFile.exists())
		{
			createConfigFile();
		}
		// A default file was created above if none existed, so this read finds the four entries.
		getConfigFileContent();
		
		JTextField width = new JTextField(presets.get("screen_width").intValue()+"");
		JTextField height = new JTextField(presets.get("screen_height").intValue()+"");
		
		((AbstractDocument)width.getDocument()).setDocumentFilter(new DocumentSizeFilter(MAX, "[0-9]+"));
		((AbstractDocument)height.getDocument()).setDocumentFilter(new DocumentSizeFilter(MAX, "[0-9]+"));
		
		Object[] message = {"screen_width", width, "screen_height", height};		
		
		// The result is OK, CANCEL or CLOSED; anything other than OK ends the program.
		int s = JOptionPane.showConfirmDialog(null, message, "Settings", JOptionPane.OK_CANCEL_OPTION);
	
		// Check if they were pressed
		if(s != JOptionPane.OK_OPTION)
		{
			System.out.println("You aborted the program...exiting now");
			System.exit(0);
		}
		else if(s == JOptionPane.OK_OPTION)
		{
			// Both fields must be non-empty before either is saved, so a half-filled dialog writes
			// nothing.
			if(!(width.getText().isEmpty()) && !(height.getText().isEmpty()))
			{
				// Save the new parameters for width and height
				updateXMLFileEntry("width", width.getText(), configFile);
				// Each updateXMLFileEntry call reloads the file into presets, so after both writes
				// init sees the typed size.
				updateXMLFileEntry("height", height.getText(), configFile);
			}
			
			// An empty field keeps the saved size
			init();
		}
	}
	
	/**
	 * Builds the window with absolute positioning. The display sits at (10, 10) with the screen
	 * size, and the tab pane starts 30 px right of the display's width; with screen_width 480 the
	 * tabs start at x 510.
	 */
	public void init()
	{		
		// Create new window to display the lockscreen of the theme file		
		jfWindow = new JFrame("MIUI LS-Tester");
		// The window size is fixed and does not follow the screen size, so very large sizes spill
		// past the frame.
		jfWindow.setSize(1010, 900);
		jfWindow.setLocation(50, 50);
		jfWindow.setLayout(null);
		jfWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// Create layerpane for the lockscreen elements
		jlpDisplay = new JLayeredPane();	
		jlpDisplay.setLayout(null);
		// Coordinates of all parsed elements are relative to this pane's top-left corner.
		jlpDisplay.setBounds(10, 10, presets.get("screen_width").intValue(), presets.get("screen_height").intValue());
		jlpDisplay.setBackground(Color.black);
		jlpDisplay.setOpaque(true);
				
		// To display all the tabs
		jtpToggle = new JTabbedPane();
		jtpToggle.setBounds((presets.get("screen_width").intValue()+30), 10, 480, 800);
		jtpToggle.setVisible(true);
		
		// Create ControlPanel & different add-on panels
		String cp = "ControlPanel";
		jpControlPanel = new JPanel();
		jpControlPanel.setLayout(null);
		jpControlPanel.setBounds(0, 0, 480, 800);
		jpControlPanel.setBackground(Color.gray);		
		
		String conf = "Config.xml";
		jpConfigPanel = new JPanel();
		jpConfigPanel.setLayout(new GridLayout(0, 1));
		jpConfigPanel.setBounds(0, 0, 480, 800);
		jpConfigPanel.setBackground(Color.gray);
				
		// Create the menu and add all elements to the window
		jfWindow.add(jlpDisplay);
		jfWindow.add(jtpToggle);
		
		jtpToggle.addTab(cp, jpControlPanel);
		jtpToggle.addTab(conf, jpConfigPanel);
		
		// Both need the frame and panels above: createMenu installs the menu bar on jfWindow, and
		// createControlPanel fills jpControlPanel.
		createMenu();
		createControlPanel();
		
		// Label showing the mouse position on the display
		mousePosition = createLabel("", "", 5, 0, 100, 25);
		mousePosition.setForeground(Color.red);
		jlpDisplay.add(mousePosition);
		jlpDisplay.moveToFront(mousePosition);
		
		// The frame is shown before the parser and driver exist, but nothing can be parsed until
		// the user picks a manifest.
		jfWindow.setVisible(true);
	
		// Init the arithmetic parser
		setFuncEvaluator();
		
		// Loading the driver class registers it with DriverManager, so the jdbc:sqlite URLs in
		// parseCPB can be opened. A failure is only printed; later connections would then throw
		// SQLException.
		try 
		{
			Class.forName("org.sqlite.JDBC");
		} 
		catch (ClassNotFoundException cnfe) 
		{
			cnfe.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds both views from the files. The display is cleared and the manifest walked; the
	 * config tab is rebuilt only when config.xml exists, otherwise an info label is added.
	 */
	public void parse()
	{
		// Remove all elements from the Layered pane first
		jlpDisplay.removeAll();
		
		// Runs before parseConfig, so the manifest is drawn with the values in the maps at that
		// moment.
		parseManifest();
		
		// Put the mouse position label back on top
		jlpDisplay.add(mousePosition);
		// Brought to the front again after all manifest elements, so the coordinate readout stays
		// visible.
		jlpDisplay.moveToFront(mousePosition);
				 		
		// FConfig is non-null here because Preview runs only after a manifest was chosen.
		if(FConfig.exists())
		{			
			// Old config widgets are removed before parseConfig adds new ones, so the tab shows
			// only the latest file.
			jpConfigPanel.removeAll();
			
			System.out.println("config.xml file found");
			parseConfig();			
		}
		else
		{
			System.out.println("No config.xml file found");
			
			JLabel info = new JLabel();
			info.setBounds(0, 350, 480, 100);
			info.setHorizontalAlignment(JLabel.CENTER);
			info.setVerticalAlignment(JLabel.CENTER);
			info.setText("No config.xml file found!");
			info.setVisible(true);
			
			jpConfigPanel.add(info);		
		}
	}
	
	/**
	 * Walks only the direct children of the manifest root and hands each known tag to its parser;
	 * unknown tags are skipped. Tags are handled in document order, so VarArrays and
	 * VariableBinders fill the variable maps only for elements that follow them.
	 */
	public void parseManifest()
	{
		// The two features below turn off external entity resolution for the chosen file.
		SAXBuilder br = new SAXBuilder();
		// Don't resolve external entities of the theme file
		br.setFeature("http://xml.org/sax/features/external-general-entities", false);
		br.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try 
		{
			// A parse failure here skips the whole manifest, and the display keeps only the mouse
			// label added back by parse.
			Document doc = br.build(FManifest);
			Element root = doc.getRootElement();
			
			// Counter for different tags
			int VB, CPB, VA, EG, I, T, DT, TI, U, B, MC;
			// Counts per tag, used only for the console summary at the end.
			VB = CPB = VA = EG = I = T = DT = TI = U = B = MC = 0;
			
			// Add background image to element
			if(background != null)
			{
				// Added before any element; each later element is moved to the front, so the
				// wallpaper stays behind them.
				ImageIcon bgImage = new ImageIcon(background);
				JLabel bg = new JLabel(bgImage);
				
				bg.setBounds(0, 0, presets.get("screen_width").intValue(), presets.get("screen_height").intValue());
				bg.setVisible(true);
				
				jlpDisplay.add(bg);
				jlpDisplay.repaint();
			}
			
			Iterator<Element> i = root.getChildren().iterator();
			
			while(i.hasNext())
			{
				Element elem = i.next();
				
				String nodeName = elem.getName();
				
				// VariableBinder + ContentProviderBinder
				if(nodeName.equals("VariableBinders"))
				{
					System.out.println("Found VariableBinder!");
					// getDescendants walks the whole subtree, so ContentProviderBinders nested at
					// any depth under VariableBinders are found.
					Iterator<Element> j = elem.getDescendants(new ElementFilter());
					
					while(j.hasNext())
					{
						Element cElem = j.next();
						
						if(cElem.getName().equals("ContentProviderBinder"))
						{
							System.out.println("Found ContentProviderBinder!");
							parseCPB(cElem);
							CPB++;
						}
					}
					VB++;
				}
				// VarArray
				else if(nodeName.equals("VarArray"))
				{
					System.out.println("Found VarArray!");
					parseVA(elem);
					VA++;
				}				
				// ElementGroup
				else if(nodeName.equals("ElementGroup"))
				{
					parseEG(elem, jlpDisplay);					
					System.out.println("Found ElementGroup!");
					EG++;
				}
				// Image
				else if(nodeName.equals("Image"))
				{
					parseImg(elem.getAttributes(), jlpDisplay);
					System.out.println("Found Image!");
					I++;
				}
				// Text
				else if(nodeName.equals("Text"))
				{
					parseText(elem.getAttributes(), jlpDisplay);	
					System.out.println("Found Text!");
					T++;
				}
				// DateTime
				else if(nodeName.equals("DateTime"))
				{
					parseDateTime(elem.getAttributes(), jlpDisplay);
					System.out.println("Found DateTime!");
					DT++;
				}
				// Time
				else if(nodeName.equals("Time"))
				{
					parseTime(elem.getAttributes(), jlpDisplay);
					System.out.println("Found Time!");
					TI++;
				}
				// Unlocker - not needed i guess
				else if(nodeName.equals("Unlocker"))
				{
					System.out.println("Found Unlocker!");
					U++;
				}
				// Button
				else if(nodeName.equals("Button"))
				{					
					parseButton(elem, jlpDisplay);
					
					System.out.println("Found Button!");
					B++;
				}
				
				// MusicControl
				else if(nodeName.equals("MusicControl"))
				{					
					parseMC(elem);
					
					System.out.println("Found MusicControl!");
					MC++;
				}
			}
			
			// Print out summary to notice all parsed elements
			System.out.println("");
			System.out.println("");
			System.out.println("All tags completed!");
			System.out.println("-------------------");
			System.out.println("      Summary      ");
			System.out.println("-------------------");
			System.out.println("VariableBinders:\t"+VB);
			System.out.println("ContentProviderBinder:\t"+CPB);
			System.out.println("VarArrays:\t\t"+VA);
			System.out.println("ElementGroups:\t\t"+EG);
			System.out.println("Images:\t\t\t"+I);
			System.out.println("Texts:\t\t\t"+T);
			System.out.println("DateTimes:\t\t"+DT);
			System.out.println("Times:\t\t\t"+TI);
			System.out.println("Unlockers:\t\t"+U);
			System.out.println("Buttons:\t\t"+B);
			System.out.println("MusicControls:\t\t"+MC);
			System.out.println("-------------------\n");
							
		} 
		catch (JDOMException e1) 
		{
			e1.printStackTrace();
		} 		
		catch (IOException e1) 
		{
			e1.printStackTrace();
		} 
		catch (SQLException e) 
		{
			// A SQLException from parseCPB ends the walk, so tags after the failing binder are not
			// drawn.
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the config tab with the W3C DOM parser. Each Group child of the root becomes a panel
	 * with a heading from its text attribute, and each child of a Group becomes a Group widget
	 * filled according to its tag name.
	 */
	public void parseConfig()
	{
		try 
		{
			// The same external-entity features as in parseManifest, set on the DOM factory.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Don't resolve external entities of the theme file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			org.w3c.dom.Document document =  builder.parse(FConfig);
			
			Node rootNode = document.getDocumentElement();
			// getChildNodes also returns whitespace text nodes; the name check below skips them.
			NodeList nlRootChilds = rootNode.getChildNodes();
			
			// Loop through the root-childs
			for(int i = 0; i < nlRootChilds.getLength(); i++)
			{
				Node n = nlRootChilds.item(i);
				
				// Check if group-node
				if(n.getNodeName().equals("Group"))
				{
					JPanel group = new JPanel();
					group.setLayout(new GridLayout(0, 1));
					
					NamedNodeMap attr = n.getAttributes();
					
					for(int j = 0; j < attr.getLength(); j++)
					{
						if(attr.item(j).getNodeName().equals("text"))
						{
							JLabel heading = new JLabel(attr.item(j).getNodeValue());            			
							Font f = heading.getFont();
							heading.setFont(new Font(f.getName(), Font.PLAIN, f.getSize()));
							group.add(heading);												
						}
					}
					
					NodeList children = n.getChildNodes();
					
					// Iterate through all the child elements
					for(int j = 0; j < children.getLength(); j++)
					{
						Node child = children.item(j);											
						// One Group is created and added for every child node, including text
						// nodes and unknown tags, which stay as empty panels.
						Group elem = new Group();													
						
						// Set the layout				
						elem.setLayout(new GridLayout(0, 1));
						
						if(child.getNodeName().equals("NumberChoice"))
						{											
							parseXChoice(elem, child, "int");
						}
						else if(child.getNodeName().equals("NumberInput"))
						{
							parseXInput(elem, child, "int");
						}
						else if(child.getNodeName().equals("StringInput"))
						{
							parseXInput(elem, child, "string");
						}
						else if(child.getNodeName().equals("StringChoice"))
						{											
							parseXChoice(elem, child, "string");
						}
						else if(child.getNodeName().equals("CheckBox"))
						{
							parseCheckbox(elem, child);
						}
						
						group.add(elem);
					}
					
					// Each group is followed by a separator in the single-column grid.
					jpConfigPanel.add(group);
					jpConfigPanel.add(new JSeparator());
					
				}
			}
		} 
		catch (SAXException e) 
		{		
			e.printStackTrace();
		} 
		catch (IOException e) 
		{			
			e.printStackTrace();
		} 
		catch (ParserConfigurationException e) 
		{			
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills a Group for a CheckBox entry. Clicking the label opens a dialog with a check box
	 * seeded from g.checked; OK stores "1" or "0" under the entry id in cpbVars as an int.
	 */
	public void parseCheckbox(final Group g, Node n)
	{
		NamedNodeMap attr = n.getAttributes();
		JLabel text = null;
		
		for(int i = 0; i < attr.getLength(); i++)
		{
			Node attrNode = attr.item(i);

			if(attrNode.getNodeName().equals("text"))
			{
				text = new JLabel(attrNode.getNodeValue());
				
				// Captured as a final copy so the click listener can show the same caption.
				final String tmpText = attrNode.getNodeValue();		
				text.addMouseListener(new MouseListener() {
					
					@Override
					public void mouseReleased(MouseEvent arg0) {}			
					@Override
					public void mousePressed(MouseEvent arg0) {}				
					@Override
					public void mouseExited(MouseEvent arg0) {}				
					@Override
					public void mouseEntered(MouseEvent arg0) {}				
					@Override
					public void mouseClicked(MouseEvent arg0) {
						
						JCheckBox cb = new JCheckBox(tmpText);
						// A new check box is made per click and seeded from g.checked, so it shows
						// the state left by the previous dialog.
						cb.setSelected(g.checked);
						
						cb.addItemListener(new ItemListener() {
							
							@Override
							public void itemStateChanged(ItemEvent e) {
								
								Object item = e.getItemSelectable();
								
								// Each state change flips g.checked as it happens, before OK or
								// Cancel is chosen; only OK writes to cpbVars.
								if(item == cb)
								{
									g.checked = !g.checked;
								}
							}
						});
						
						int s = JOptionPane.showConfirmDialog(null, cb, "Choose", JOptionPane.OK_CANCEL_OPTION);

						if(s == JOptionPane.OK_OPTION)
						{
							String val = "";
							
							if(g.checked)
							{								
								val = "1";
							}
							else
							{
								val = "0";
							}
							
							cpbVars.put(g.id, new TypeVal("int", val));
						}							
					}
				});							
			}
			else if(attrNode.getNodeName().equals("id"))
			{
				g.id = attrNode.getNodeValue();
			}
			else if(attrNode.getNodeName().equals("default"))
			{
				g.def = attrNode.getNodeValue();							
			}
		}					
		
		// Only the exact default "1" starts checked; any other default leaves it unchecked.
		if("1".equals(g.def))
		{
			g.checked = true;
		}
		
		if(text != null)		
		{
			g.add(text);
		}
		
		// With a default, the id is in cpbVars right away; without one, it appears only after the
		// user confirms the dialog.
		if(g.def != null)
		{
			cpbVars.put(g.id, new TypeVal("int", g.def));
		}
	}
	
	/**
	 * Fills a Group for a NumberChoice or StringChoice entry. Each Item child becomes a radio
	 * button in g.buttons, and g.values maps the button's text to the Item's value. Clicking the
	 * label shows those buttons, and OK stores the selected value under the entry id with the
	 * given type.
	 */
	public void parseXChoice(final Group g, Node n, final String type)
	{
		// Shared by all Item children, so an Item lacking value or text keeps the previous Item's
		// value.
		String desc, value;
		desc = value = null;
		
		NamedNodeMap attr = n.getAttributes();
		JLabel text, summary;
		text = summary = null;
		
		for(int k = 0; k < attr.getLength(); k++)
		{
			if(attr.item(k).getNodeName().equals("text"))
			{
				text = new JLabel(attr.item(k).getNodeValue());
				
				text.addMouseListener(new MouseListener() {
					
					@Override
					public void mouseReleased(MouseEvent arg0) {}					
					@Override
					public void mousePressed(MouseEvent arg0) {}
					
					@Override
					public void mouseExited(MouseEvent arg0) {}					
					@Override
					public void mouseEntered(MouseEvent arg0) {}
					@Override
					public void mouseClicked(MouseEvent e) {
					
						ArrayList<Object> obj = new ArrayList<Object>();
						// The same button objects are shown each time, so the ButtonGroup keeps
						// the last selection between dialogs.
						Enumeration<AbstractButton> aB = g.buttons.getElements();
						
						while(aB.hasMoreElements())
						{
							obj.add(aB.nextElement());
						}							
						
						Object[] message = obj.toArray();
						
						int s = JOptionPane.showConfirmDialog(null, message, "Choose", JOptionPane.OK_CANCEL_OPTION);
				
						if(s == JOptionPane.OK_OPTION)
						{
							// Without a selection, OK stores nothing.
							if(g.buttons.getSelection() != null)
							{
								System.out.println("Text: "+g.buttons.getSelection().getActionCommand());
								System.out.println("Value: "+g.values.get(g.buttons.getSelection().getActionCommand()));
								System.out.println("Name: "+g.id);
															
								// type is either "int" or "string", as passed by parseConfig.
								if(type.equals("int"))
								cpbVars.put(g.id, new TypeVal("int", g.values.get(g.buttons.getSelection().getActionCommand())));
								else if(type.equals("string"))
								cpbVars.put(g.id, new TypeVal("string", g.values.get(g.buttons.getSelection().getActionCommand())));
								
								g.buttons.getSelection().setSelected(true);
							}
						}								
					}
				});
			}
			else if(attr.item(k).getNodeName().equals("summary"))
			{
				summary = new JLabel(attr.item(k).getNodeValue());	
				
				Font f = summary.getFont();
				// The summary is drawn 2 points smaller than the label's default font.
				summary.setFont(new Font(f.getName(), Font.PLAIN, f.getSize()-2));
			}
			else if(attr.item(k).getNodeName().equals("id"))
			{
				g.id = attr.item(k).getNodeValue();			
			}
			else if(attr.item(k).getNodeName().equals("default"))
			{
				g.def= attr.item(k).getNodeValue();
			}
		}
		
		if(text != null) g.add(text);
		if(summary != null) g.add(summary);
		
		NodeList children = n.getChildNodes();
		
		for(int k = 0; k < children.getLength(); k++)
		{
			Node child = children.item(k);
			
			if(child.getNodeName().equals("Item"))
			{
					attr = child.getAttributes();
					
					for(int l = 0; l < attr.getLength(); l++)
					{
						if(attr.item(l).getNodeName().equals("value"))
						{
							value = attr.item(l).getNodeValue();
						}
						else if(attr.item(l).getNodeName().equals("text"))
						{
							desc = attr.item(l).getNodeValue();
						}
					}
															
					// Keyed by visible text: two Items with the same text share one entry, which
					// holds the later value.
					g.values.put(desc, value);
					
					JRadioButton b = new JRadioButton(desc);
					// The action command equals the map key, so the selection maps back to its
					// value.
					b.setActionCommand(desc);
					g.buttons.add(b);
				}
		}
	}
	
	/**
	 * Fills a Group for a NumberInput or StringInput entry. Clicking the label opens a text field
	 * seeded with g.def; an int entry accepts only digits up to MAX characters.
	 */
	public void parseXInput(final Group g, Node n, final String type)
	{
		NamedNodeMap attr = n.getAttributes();
		JLabel text = null;
		JLabel summary = null;
		
		for(int i = 0; i < attr.getLength(); i++)
		{
			Node attrNode = attr.item(i);

			if(attrNode.getNodeName().equals("text"))
			{
				text = new JLabel(attrNode.getNodeValue());
				final JLabel tmpText = text;
				
				text.addMouseListener(new MouseListener() {
					
					@Override
					public void mouseReleased(MouseEvent arg0) {}
					
					@Override
					public void mousePressed(MouseEvent arg0) {}	
					
					@Override
					public void mouseExited(MouseEvent arg0) {}
					
					@Override
					public void mouseEntered(MouseEvent arg0) {}
					
					@Override
					public void mouseClicked(MouseEvent arg0) {
						
						// Seeded with the last confirmed entry or the default, since OK below
						// overwrites g.def.
						JTextField input = new JTextField(g.def);
						
						if(type.equals("int"))
						{
							((AbstractDocument)input.getDocument()).setDocumentFilter(new DocumentSizeFilter(MAX, "[0-9]+"));						
						}
						
						Object[] message = {tmpText.getText(), input};
						
						int s = JOptionPane.showConfirmDialog(null, message, "Choose", JOptionPane.OK_CANCEL_OPTION);
												
						if(s == JOptionPane.OK_OPTION)
						{
							// An empty field on OK is ignored, keeping the earlier value in
							// cpbVars and g.def.
							if(!(input.getText().isEmpty()))
							{
								System.out.println("Text: "+input.getText());
								System.out.println("Name: "+g.id);
								
								cpbVars.put(g.id, new TypeVal(type, input.getText()));
								// Updating g.def makes the next dialog open with this input.
								g.def = input.getText();
							}								
						}							
					}
				});						
			}
			else if(attrNode.getNodeName().equals("summary"))
			{
				summary = new JLabel(attrNode.getNodeValue());	
				
				Font f = summary.getFont();
				summary.setFont(new Font(f.getName(), Font.PLAIN, f.getSize()-2));
			}
			else if(attrNode.getNodeName().equals("id"))
			{
				g.id = attrNode.getNodeValue();
			}
			else if(attrNode.getNodeName().equals("default"))
			{
				g.def = attrNode.getNodeValue();							
			}
		}
		
		if(text != null)		
		{
			g.add(text);
		}
		
		if(summary != null)		
		{
			g.add(summary);
		}
		
	}
	
	/**
	 * Called first by the Preview handler. It resets the touch, move and count presets to zero,
	 * then takes battery_state from the category index and battery_level from the slider.
	 */
	public void setSystemVars()
	{
		// Set the known system presets. If needed, they get adjusted
		presets.put("touch_x", 0L);
		// Setting these keys at each Preview makes them resolvable in paras even if nothing else
		// changes them.
		presets.put("touch_y", 0L);
		
		presets.put("battery_level", 0L);
		presets.put("sms_unread_count", 0L);
		presets.put("call_missed_count", 0L);
		
		presets.put("move_x", 0L);
		presets.put("move_y", 0L);
		presets.put("move_dist", 0L);
		
		presets.put("state", 0L);
		
		// The combo index is the state: Normal 0, Charging 1, BatteryLow 2, BatteryFull 3.
		presets.put("battery_state", (long)cCategory.getSelectedIndex());		
		// Replaces the zero put above with the slider value (0 to 100).
		presets.put("battery_level", (long)slLevel.getValue());
		
		setDateVars();
		
		// Every time a new parsing happens, clear the parsed variables
		this.cpbVars.clear();
		// clear keeps the same map and list objects that setFuncEvaluator handed to the evaluator,
		// so nothing has to be rebuilt.
		this.mapVariables.clear();
		this.alItems.clear();
		// Makes VarArray indexes start at 0 again for the new parse.
		this.listItemsLength = 0;
	}
	
	/**
	 * Reads a fresh Calendar and stores its fields as presets.
	 */
	public void setDateVars()
	{
		c = Calendar.getInstance();
		// Calendar AM_PM is 0 for AM and 1 for PM.
		presets.put("ampm", (long) c.get(Calendar.AM_PM));
		// Calendar months are 0-based, so January is 0 and December 11.
		presets.put("month", (long) c.get(Calendar.MONTH));
		presets.put("date", (long) c.get(Calendar.DATE));
		// Calendar weekdays run from 1 for Sunday to 7 for Saturday.
		presets.put("day_of_week", (long) c.get(Calendar.DAY_OF_WEEK));
		// HOUR is 0 to 11 and HOUR_OF_DAY is 0 to 23; 3 PM gives hour12 3 and hour24 15.
		presets.put("hour12",(long)c.get(Calendar.HOUR));
		presets.put("hour24",(long)c.get(Calendar.HOUR_OF_DAY));
		presets.put("minute",(long)c.get(Calendar.MINUTE));
		presets.put("second",(long)c.get(Calendar.SECOND));
		presets.put("year",(long) c.get(Calendar.YEAR));		
		// Both keys hold the same epoch milliseconds; parseDateTime and parseTime format time_sys.
		presets.put("time", c.getTimeInMillis());
		presets.put("time_sys", c.getTimeInMillis());
	}
	
	/**
	 * Builds a rotatable label from a Text element's attributes and adds it on top of the panel.
	 * Its size comes from font metrics of the final text, not from the w and h attributes. A
	 * category attribute that differs from the chosen battery category makes it return without
	 * adding anything.
	 */
	public void parseText(List attr, JLayeredPane panel)
	{			
		JRotatedLabel label = new JRotatedLabel();
		
		int x = 0;
		int y = 0;
		int w,h;
		w = h = 0;
		// Defaults to the chosen font's size; a size attribute replaces it.
		int size = font.getSize();
		int centerX, centerY;
		centerX = centerY = 0;
		int angle = 0;
		
		float alpha, red, green, blue;
		// With no color attribute, alpha stays 0 and the text is painted fully transparent.
		alpha = red = green = blue = 0.0f;		
		ArrayList <String> printParas = new ArrayList<String>();
		
		String name = "";
		String text = "";
		String format = "";
		String align = "left";
		String alignV = "center";
		int marqueeSpeed = 0;
		
		// Attributes are handled in document order; each one overwrites the matching local.
		Iterator i = attr.iterator();
		
		while(i.hasNext())
		{
			Attribute a = (Attribute)i.next();
			
			// If x received, parse the attribute again to get the correct value back
			if(a.getName().equals("x"))
			{
				// The parser's result is turned into text, read as a double and truncated toward
				// zero; for example 12.9 becomes 12.
				x = (int) Double.parseDouble(arParser.parse(a.getValue())+"");				
			}			
			// If y received, parse the attribute again to get the correct value back
			else if(a.getName().equals("y"))
			{
				y = (int) Double.parseDouble(arParser.parse(a.getValue())+"");				
			}	
			else if(a.getName().equals("w"))
			{
				w = (int) Double.parseDouble(arParser.parse(a.getValue())+"");				
			}	
			else if(a.getName().equals("h"))
			{
				h = (int) Double.parseDouble(arParser.parse(a.getValue())+"");				
			}
			else if(a.getName().equals("size"))
			{
				
				size = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}
			else if(a.getName().equals("paras"))
			{
				String par = a.getValue();
				
				// Each comma-separated name becomes one format argument, in order.
				String paras[] = par.split(",");	// Split parameters to get single values
				
				for(int j = 0; j < paras.length; j++)
				{
					if(debug) System.out.println("Paras("+j+"): "+paras[j]);
					
					// store it here temporary
					String param = paras[j].trim();
					
					// A leading @ or # is dropped, so "#minute" and "minute" look up the same key.
					if(param.startsWith("@") || param.startsWith("#"))
					{
						param = param.substring(1);
					}
						
					// first check for CPB vars, then mapVariables, if not found, then check systemvars
					if(cpbVars.get(param) != null)
					{
						if(debug) System.out.println("[parseText]: CPB Var: "+cpbVars.get(param).getVal());							
						
						// Lookup order is cpbVars, then VarArray variables, then presets; the
						// first map with the name wins.
						printParas.add(cpbVars.get(param).getVal());
					}
					else if(mapVariables.get(param) != null)
					{
						int value = mapVariables.get(param);
						
						if(debug) System.out.println("[parseText]: mapVARS: "+mapVariables.get(param)+" alItems: "+alItems.get(value).getVal());							
						
						// The VarArray index selects the item from the flat alItems list.
						printParas.add(alItems.get(value).getVal());						
					}
					else if(presets.get(param) != null)
					{
						System.out.println("[parseText]: Preset: "+presets.get(param));							
						
						printParas.add(presets.get(param).toString());
					}
					else
					{
						// An unresolved name adds no argument, so later arguments shift one place
						// left in the format.
						System.out.println("Not found");
					}					
				}
				System.out.println();
			}
			else if(a.getName().equals("format"))
			{
				format = a.getValue();				
			}
			else if(a.getName().equals("text"))
			{
				text = a.getValue();
			}
			else if(a.getName().equals("color"))
			{
				String hex = a.getValue();
				
				// transform string to rgba values
				alpha = (Integer.parseInt(hex.substring(1, 3), 16)) / 255.0f;
				// Reads the color as #AARRGGBB; "#ff00ff00" gives alpha 1.0, red 0, green 1.0 and
				// blue 0. Shorter strings throw from substring.
				red = (Integer.parseInt(hex.substring(3, 5), 16)) / 255.0f;
				green = (Integer.parseInt(hex.substring(5, 7), 16)) / 255.0f;
				blue = (Integer.parseInt(hex.substring(7, 9), 16)) / 255.0f;
				
			}
			else if(a.getName().equals("align"))
			{
				align = a.getValue();
			}
			else if(a.getName().equals("alignV"))
			{
				alignV = a.getValue();
			}
			else if(a.getName().equals("name"))
			{
				name = a.getValue();
			}
			else if(a.getName().equals("textExp"))
			{
				// The first and last characters of the parser's result are dropped before use as
				// the label text.
				text = (String) arParser.parse(a.getValue());
				text = text.substring(1, text.length()-1);
			}
			else if(a.getName().equals("category"))
			{
				if(!a.getValue().equals(cCategory.getSelectedItem().toString()))
				{
					// The early return adds nothing, even if other attributes were already read.
					return;
				}
			}
			else if(a.getName().equals("angle"))
			{
				angle = (int)Double.parseDouble(arParser.parse(a.getValue())+"");
			}
			else if(a.getName().equals("antiAlias"))
			{
				if(a.getValue().equals("true"))
				{
					// "true" or a positive number turns anti-aliasing on; any other text leaves
					// the default off.
					label.setAA(true);
				}
				else if(a.getValue().matches("\\d+(\\.\\d+)?"))
				{
					double tmp = Double.parseDouble(a.getValue());
					
					if(tmp > 0)
					{
						label.setAA(true);
					}
					else
					{
						label.setAA(false);
					}
				}
			}
			else if(a.getName().equals("marqueeSpeed"))
			{
				marqueeSpeed = (int)Double.parseDouble(arParser.parse(a.getValue())+"");
			}
			else if(a.getName().equals("centerX"))
			{
				centerX = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}
			else if(a.getName().equals("centerY"))
			{
				centerY = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}
			else if(a.getName().equals("visibility"))
			{
				// "true", "false" or a number; a positive number shows the label and 0 hides it,
				// while any other text keeps it visible.
				if(a.getValue().equals("true"))
				{
					label.setVisible(true);
				}
				else if(a.getValue().matches("\\d+(\\.\\d+)?"))
				{
					double tmp = Double.parseDouble(a.getValue());
					
					if(tmp > 0)
					{
						label.setVisible(true);
					}
					else
					{
						label.setVisible(false);
					}										
				}
				else if(a.getValue().equals("false"))
				{
					label.setVisible(false);
				}				
			}
		}		
		
		// Set the Tooltip to show the name of this Label
		label.setToolTipText("[Text]: "+name+" ("+x+", "+y+")");
		
		// Set the font
		label.setFont(new Font(font.getFontName(), Font.PLAIN, size));
		
		// If there are parameters in the text, replace them with the correct one
		if(!printParas.isEmpty())
		{			
			// Paras take precedence over text: when any resolved, the label text is the formatted
			// string.
			Object[] pars = printParas.toArray();
			
			if(debug) System.out.print("Parameter: ");
			
			for(int p = 0; p < pars.length; p++)
			{
				if(debug) System.out.print(pars[p]+"   ");
				
				String tmp_par = pars[p].toString();
				
				// Whole numbers become Integer and decimals Float so %d and %f accept them; "7"
				// becomes 7, "7.5" becomes 7.5f, and any other string stays a String.
				if(tmp_par.matches("-?\\d+"))
				{
					pars[p] = Integer.parseInt(tmp_par);
				}
				else if(tmp_par.matches("-?\\d+(\\.\\d+)?"))
				{
					pars[p] = Float.parseFloat(tmp_par);
				}
			}
			
			if(debug) System.out.println("Format: "+format);
			if(debug) System.out.println("Label-Text: "+String.format(format, pars));
			
			// String.format throws if a conversion does not fit its argument, for example %d with
			// a String.
			text = String.format(format, pars);
			label.setText(text);			
		}
		else if(!text.isEmpty())
		{
			if(debug) System.out.println("Set Text! "+text);							
			label.setText(text);	
		}
				
		// Get the values of the label needed for alignment in Panel
		FontMetrics fm = label.getFontMetrics(label.getFont());
		// Measured from the final text, so the bounds fit it regardless of w and h.
		int w2 = fm.stringWidth(text);
		int h2 = fm.getHeight();
				
		// Set Rotation angle if != 0
		if(angle != 0)
		{
			label.setAngle(angle);			
			
			// Set the angle of rotation
			if(centerX != 0 || centerY != 0)
			{
				// Set the Rotation Point
				label.setRotationLocation(centerX, centerY);
			}
			else
			{
				// Without centerX or centerY, rotation is about the middle of the measured text; a
				// 100 by 20 text turns about (50, 10).
				label.setRotationLocation(w2/2, h2/2);
			}			
		}
		
		// The Color float constructor takes the components as fractions from 0 to 1.
		label.setForeground(new Color(red, green, blue, alpha));				

		// Set the alignment of the elements according to panel size		
		if(align.equals("left"))
		{
			label.setHorizontalAlignment(JLabel.LEFT);
		}			
		else if(align.equals("center"))
		{
			label.setHorizontalAlignment(JLabel.CENTER);
			// The x attribute becomes the text's center: x 240 with width 100 places the left edge
			// at 190.
			x -= (w2/2);
		}
		else if(align.equals("right"))
		{
			label.setHorizontalAlignment(JLabel.RIGHT);
			// The x attribute becomes the right edge: x 240 with width 100 places the left edge at
			// 140.
			x -=w2;
		}
		
		if(alignV.equals("top"))
		{
			label.setVerticalAlignment(JLabel.TOP);
		}			
		else if(alignV.equals("center"))
		{
			label.setVerticalAlignment(JLabel.CENTER);
		}
		else if(alignV.equals("bottom"))
		{
			label.setVerticalAlignment(JLabel.BOTTOM);
		}
				
		// Vertical alignment has no effect on position, because the label's height equals the text
		// height.
		label.setBounds(x, y, w2, h2);
		panel.add(label);
		panel.moveToFront(label);
		
		panel.repaint();
		
		// Unnamed Texts share the "" key, so only the last one's bounds are kept.
		elementVariables.put(name, new Bounds(x, y, w2, h2));
	}
	
	/**
	 * Builds a rotatable image label from an Image element. The file name is split at the last dot
	 * so that srcid can be inserted, and the icon is scaled to w and h. A zero w or h takes the
	 * image's own size.
	 */
	public void parseImg(List attr, JLayeredPane panel)
	{
		JRotatedLabel image = new JRotatedLabel("");
		int x = 0;
		int y = 0;
		int h = 0;
		int w = 0;
		int srcid = -1;
		int angle = 0;
		int centerX, centerY;
		centerX = centerY = 0;
		// Read from the alpha attribute below.
		int alpha = 255;
		
		String alignV = "center";
		String name = null;
		String src = "";
		String suffix = "";
		
		Iterator i = attr.iterator();
		
		while(i.hasNext())
		{
			Attribute a = (Attribute)i.next();
			
			// If x received, parse the attribute again to get the correct value back
			if(a.getName().equals("x"))
			{
				x = (int) Double.parseDouble(arParser.parse(a.getValue())+"");				
			}			
			// If y received, parse the attribute again to get the correct value back
			else if(a.getName().equals("y"))
			{
				y = (int) Double.parseDouble(arParser.parse(a.getValue())+"");				
			}	
			else if(a.getName().equals("w"))
			{
				w = (int) Double.parseDouble(arParser.parse(a.getValue())+"");				
			}	
			else if(a.getName().equals("h"))
			{
				h = (int) Double.parseDouble(arParser.parse(a.getValue())+"");				
			}	
			// Name attribute is just for explanation
			else if(a.getName().equals("name"))
			{
				name = a.getValue();
			}
			else if(a.getName().equals("src"))
			{
				String tmpValue = a.getValue();		
				
				// Cut the string from the end of the filename (get only the filename without extension)
				int point = tmpValue.lastIndexOf(".");
				
				// A src without a dot ends the whole program with status 17.
				if(point != -1)
				{
					// For "clock.png" this gives src "clock" and suffix ".png".
					src = tmpValue.substring(0, point);
					suffix = tmpValue.substring(point);
				}
				else
				{
					System.err.println("[Error]: No '.' found in the image name");	
					System.exit(17);
				}							
			}
			else if(a.getName().equals("antiAlias"))
			{
				if(a.getValue().equals("true"))
				{
					image.setAA(true);
				}
				else if(a.getValue().matches("\\d+(\\.\\d+)?"))
				{
					double tmp = Double.parseDouble(a.getValue());
					
					if(tmp > 0)
					{
						image.setAA(true);
					}
					else
					{
						image.setAA(false);
					}
				}
			}
			else if(a.getName().equals("srcid"))
			{
				srcid = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}
			else if(a.getName().equals("centerX"))
			{
				centerX = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}
			else if(a.getName().equals("centerY"))
			{
				centerY = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}
			else if(a.getName().equals("angle"))
			{
				angle = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}
			else if(a.getName().equals("alignV"))
			{
				alignV = a.getValue();								
			}
			else if(a.getName().equals("alpha"))
			{
				alpha = (int) Double.parseDouble(arParser.parse(a.getValue())+"");								
			}
			else if(a.getName().equals("visibility"))
			{
				if(a.getValue().equals("true"))
				{
					image.setVisible(true);
				}
				else if(a.getValue().matches("\\d+(\\.\\d+)?"))
				{
					double tmp = Double.parseDouble(a.getValue());
					
					if(tmp > 0)
					{
						image.setVisible(true);
					}
					else
					{
						image.setVisible(false);
					}										
				}
				else if(a.getValue().equals("false"))
				{
					image.setVisible(false);
				}	
			}
		}
		
		ImageIcon srcImage;
		
		if(srcid != -1)
		{			
			// With srcid 3, "clock.png" loads clock_3.png from the manifest's folder.
			srcImage = new ImageIcon(advancedFolder+File.separator+src+"_"+srcid+suffix);			
		}
		else
		{			
			srcImage = new ImageIcon(advancedFolder+File.separator+src+suffix);
		}
		
		// Natural sizes are used only for a dimension left at 0, so giving just w keeps the
		// image's height.
		if(h == 0)
		{
			h = srcImage.getIconHeight();
		}
		
		if(w == 0)
		{
			w = srcImage.getIconWidth();
		}
		
		// Resize the image first
		Image tmpImage = srcImage.getImage();
		// getScaledInstance stretches to exactly w by h without keeping the aspect ratio.
		Image tmpImage2 = tmpImage.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH);
		srcImage = new ImageIcon(tmpImage2);
		
		// load image into rotatedlabel
		image.setIcon(srcImage);
		
		if (angle != 0) 
		{
			image.setAngle(angle);
			
			// Set the angle of rotation
			if(centerX != 0 || centerY != 0)
			{
				// Set the Rotation Point
				image.setRotationLocation(centerX, centerY);
			}
			else
			{
				// The default rotation point is the middle of the scaled image.
				image.setRotationLocation(w/2, h/2);
			}
		}
		
		if(alignV.equals("top"))
		{
			image.setVerticalAlignment(JLabel.TOP);
		}			
		else if(alignV.equals("center"))
		{
			image.setVerticalAlignment(JLabel.CENTER);
		}
		else if(alignV.equals("bottom"))
		{
			image.setVerticalAlignment(JLabel.BOTTOM);
		}
		
		if(name != null)
		{
			image.setToolTipText("[Image]: "+name+" ("+x+", "+y+")");
		}
		else
		{
			image.setToolTipText("[Image]: "+src+suffix+" ("+x+", "+y+")");
		}
		
		// x and y are the top-left corner; images have no horizontal align handling here.
		image.setBounds(x, y, w, h);
				
		panel.add(image);	
		panel.moveToFront(image);
		panel.repaint();

		// An Image without a name is stored under the null key, which HashMap allows; each unnamed
		// image replaces the previous.
		elementVariables.put(name, new Bounds(x, y, w, h));
	}
	
	/**
	 * Builds a rotatable label showing a timestamp formatted with SimpleDateFormat, placed and
	 * aligned the same way as parseText.
	 */
	public void parseDateTime(List attr, JLayeredPane panel)
	{
		JRotatedLabel dTime = new JRotatedLabel("");
		
		int x = 0;
		int y = 0;
		int w,h;
		w = h = 0;		
		int size = font.getSize();
		int centerX, centerY;
		centerX = centerY = 0;
		int value = 0;
		int angle = 0;
		
		float alpha, red, green, blue;
		alpha = red = green = blue = 0.0f;
		
		String name = "";
		String format = "";
		String align = "left";
		String alignV = "center";	
		
		Iterator i = attr.iterator();
		
		while(i.hasNext())
		{
			Attribute a = (Attribute)i.next();
			
			// If x received, parse the attribute again to get the correct value back
			if(a.getName().equals("x"))
			{
				x = (int) Double.parseDouble(arParser.parse(a.getValue())+"");				
			}			
			// If y received, parse the attribute again to get the correct value back
			else if(a.getName().equals("y"))
			{
				y = (int) Double.parseDouble(arParser.parse(a.getValue())+"");				
			}	
			else if(a.getName().equals("w"))
			{
				w = (int) Double.parseDouble(arParser.parse(a.getValue())+"");				
			}	
			else if(a.getName().equals("h"))
			{
				h = (int) Double.parseDouble(arParser.parse(a.getValue())+"");				
			}
			else if(a.getName().equals("size"))
			{
				size = (int) Double.parseDouble(arParser.parse(a.getValue())+"");				
			}
			else if(a.getName().equals("format"))
			{
				// SimpleDateFormat's k counts hours 1 to 24 and H 0 to 23, so "kk:mm" becomes
				// "HH:mm" and midnight shows 00 rather than 24.
				format = a.getValue().replace('k', 'H');
			}
			else if(a.getName().equals("value"))
			{
				// Taken as epoch milliseconds; as an int, it can hold only times within about 24.8
				// days of the epoch.
				value = (int) Double.parseDouble(arParser.parse(a.getValue())+"");				
			}			
			else if(a.getName().equals("color"))
			{
				String hex = a.getValue();
				
				// transform string to rgba values
				alpha = (Integer.parseInt(hex.substring(1, 3), 16)) / 255.0f;
				red = (Integer.parseInt(hex.substring(3, 5), 16)) / 255.0f;
				green = (Integer.parseInt(hex.substring(5, 7), 16)) / 255.0f;
				blue = (Integer.parseInt(hex.substring(7, 9), 16)) / 255.0f;								
			}
			else if(a.getName().equals("align"))
			{
				align = a.getValue();												
			}
			else if(a.getName().equals("alignV"))
			{
				alignV = a.getValue();												
			}
			else if(a.getName().equals("name"))
			{
				name = a.getValue();												
			}
			else if(a.getName().equals("angle"))
			{
				angle = (int)Double.parseDouble(arParser.parse(a.getValue())+"");
			}			
			else if(a.getName().equals("antiAlias"))
			{
				if(a.getValue().equals("true"))
				{
					dTime.setAA(true);
				}
				else if(a.getValue().matches("\\d+(\\.\\d+)?"))
				{
					double tmp = Double.parseDouble(a.getValue());
					
					if(tmp > 0)
					{
						dTime.setAA(true);
					}
					else
					{
						dTime.setAA(false);
					}
				}				
			}
			else if(a.getName().equals("visibility"))
			{
				if(a.getValue().equals("true"))
				{
					dTime.setVisible(true);					
				}
				else if(a.getValue().matches("\\d+(\\.\\d+)?"))
				{
					double tmp = Double.parseDouble(a.getValue());
					
					if(tmp > 0)
					{
						dTime.setVisible(true);
					}
					else
					{
						dTime.setVisible(false);	
					}										
				}
				else if(a.getValue().equals("false"))
				{
					dTime.setVisible(false);
				}				
			}
			else if(a.getName().equals("centerX"))
			{
				centerX = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}
			else if(a.getName().equals("centerY"))
			{
				centerY = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}
		}	
		
		// Set the Tooltip to show the name of this Label
		dTime.setToolTipText("[DateTime]: "+name+" ("+x+", "+y+")");
		
		// Set the font
		dTime.setFont(new Font(font.getFontName(), Font.PLAIN, size));
		
		// Parse the timestamp using the format
		SimpleDateFormat d = new SimpleDateFormat(format);
		String time;
		
		if(value == 0)
		{
			// A value of 0, the default, shows the current time_sys from the last Preview.
			time = d.format(presets.get("time_sys"));
		}
		else
		{
			// format receives an Integer, which SimpleDateFormat treats as milliseconds since the
			// epoch.
			time = d.format(value);
		}
		
		// Get the values of dTime
		FontMetrics fm = dTime.getFontMetrics(dTime.getFont());
		// Width comes from the formatted time, so alignment uses the real text size.
		int w2 = fm.stringWidth(time);
		int h2 = fm.getHeight();
				
		// Set Rotation angle if != 0
		if(angle != 0)
		{
			dTime.setAngle(angle);
			
			// Set the angle of rotation
			if(centerX != 0 || centerY != 0)
			{
				// Set the Rotation Point
				dTime.setRotationLocation(centerX, centerY);
			}
			else
			{
				dTime.setRotationLocation(w2/2, h2/2);
			}
		}
		
		// Set the text
		dTime.setText(time);
		
		dTime.setForeground(new Color(red, green, blue, alpha));	
		
		// Set the alignment of the elements according to panel size		
		if(align.equals("left"))
		{
			dTime.setHorizontalAlignment(JLabel.LEFT);
		}			
		else if(align.equals("center"))
		{
			dTime.setHorizontalAlignment(JLabel.CENTER);
			x -= (w2/2);
		}
		else if(align.equals("right"))
		{
			dTime.setHorizontalAlignment(JLabel.RIGHT);
			x -=w2;
		}
		
		// Set the alignment of the elements according to panel size		
		if(alignV.equals("top"))
		{
			dTime.setVerticalAlignment(JLabel.TOP);
		}			
		else if(alignV.equals("center"))
		{
			dTime.setVerticalAlignment(JLabel.CENTER);
		}
		else if(alignV.equals("bottom"))
		{
			dTime.setVerticalAlignment(JLabel.BOTTOM);
		}
		
		dTime.setBounds(x, y, w2, h2);
		
		panel.add(dTime);
		panel.moveToFront(dTime);
		panel.repaint();
		
		elementVariables.put(name, new Bounds(x, y, w2, h2));
	}
	
	/**
	 * Draws the current hour and minute as a row of images: each character of the HH:mm string
	 * picks an image named from src, and each image is placed right after the previous one at the
	 * same y.
	 */
	public void parseTime(List attr, JLayeredPane panel)
	{
		ImageIcon currImg = null;
		String name = null;
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		boolean visibility = true;
		String src = "";
		String suffix = "";
		
		// HH:mm output contains only digits and a colon, so each character below matches one of
		// the two branches.
		SimpleDateFormat d = new SimpleDateFormat("HH:mm");
		// Formatted once from the preset, so all digits come from the same moment.
		String time = d.format(presets.get("time_sys"));
		
		Iterator i = attr.iterator();
		
		// Read the attributes of the Time element
		while(i.hasNext())
		{
			Attribute a = (Attribute)i.next();
			
			// If x received, parse the attribute again to get the correct value back
			if(a.getName().equals("x"))
			{
				x = (int) Double.parseDouble(arParser.parse(a.getValue())+"");				
			}			
			// If y received, parse the attribute again to get the correct value back
			else if(a.getName().equals("y"))
			{
				y = (int) Double.parseDouble(arParser.parse(a.getValue())+"");				
			}
			 // Name attribute is just for explanation
			else if(a.getName().equals("name"))
			{
				// Unlike other elements, the name goes through the parser.
				name = arParser.parse(a.getValue())+"";								
			}
			else if(a.getName().equals("src"))
			{
				String tmpValue = a.getValue();		
				
				// Cut the string from the end of the filename (get only the filename without extension)
				int point = tmpValue.lastIndexOf(".");
				
				if(point != -1)
				{
					src = tmpValue.substring(0, point);
					suffix = tmpValue.substring(point);
				}
				else
				{
					System.err.println("[Error]: No '.' found in the image name");	
					System.exit(17);
				}										
			}
			else if(a.getName().equals("visibility"))
			{
				if(a.getValue().equals("true"))
				{
					visibility = true;					
				}
				else if(a.getValue().matches("\\d+(\\.\\d+)?"))
				{
					double tmp = Double.parseDouble(a.getValue());
					
					if(tmp > 0)
					{
						visibility = true;
					}
					else
					{
						visibility = false;
					}										
				}
				else if(a.getValue().equals("false"))
				{
					visibility = false;
				}				
			}			
		}		
		
		// go through the time string digit for digit and get the values from the src images
		for(int j = 0; j < time.length(); j++)
		{
			String curr = time.charAt(j)+"";
			
			if(debug) System.out.println("Digit: '"+curr+"'");
			
			// With src "time.png", the time 09:41 loads time_0.png, time_9.png, time_dot.png,
			// time_4.png and time_1.png in that order.
			if(curr.matches("\\d"))
			{
				// its a number
				currImg = new ImageIcon(advancedFolder+File.separator+src+"_"+curr+suffix);									
				if(debug) System.out.println("Time: "+advancedFolder+File.separator+src+"_"+curr+suffix);
			}
			else if(curr.equals(":"))
			{
				// Add the : to the panel
				currImg = new ImageIcon(advancedFolder+File.separator+src+"_dot"+suffix);					
				if(debug) System.out.println("Time: "+advancedFolder+File.separator+src+"_dot"+suffix);
			}
			
			JLabel elem = new JLabel(currImg);
			
			// Set the bounds and add the icon to the panel
			w = currImg.getIconWidth();
			// Each piece keeps its own image size; no scaling or vertical alignment is applied.
			h =	currImg.getIconHeight();
			
		
			elem.setBounds(x, y, w, h);
			
			if(name != null)
			{
				elem.setToolTipText("[Time]: "+name+" ("+x+", "+y+")");
			}	
			else
			{
				elem.setToolTipText("[Time]: 'No Name' ("+x+", "+y+")");
			}		
				
			// Advancing x by each width lays the pieces out left to right without gaps.
			x+=w;
			
			// The same visibility applies to every piece; there is no group pane for them.
			elem.setVisible(visibility);
			panel.add(elem);
			panel.moveToFront(elem);
			panel.repaint();
		}
		
	}
	
	/**
	 * Builds an invisible button of the given bounds whose Trigger children show, hide or toggle
	 * named groups.
	 */
	public void parseButton(Element e, JLayeredPane panel)
	{
		// Created with alpha 0, so it paints nothing until Toggle Buttons raises its alpha.
		TransparentButton button = new TransparentButton();
		lsButtons.add(button);
		
		List attr = e.getAttributes();
		List children = e.getChildren();
		
		String name = null;
		int x, y, w, h;
		x = y = w = h = 0;
		
		Iterator i = attr.iterator();
		
		while(i.hasNext())
		{
			Attribute a = (Attribute) i.next();
			
			// If x received, parse the attribute again to get the correct value back
			if(a.getName().equals("x"))
			{
				x = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}			
			// If y received, parse the attribute again to get the correct value back
			else if(a.getName().equals("y"))
			{
				y = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}
			// If w received, parse the attribute again to get the correct value back
			else if(a.getName().equals("w"))
			{
				w = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}			
			// If h received, parse the attribute again to get the correct value back
			else if(a.getName().equals("h"))
			{
				h = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}			
			// Name attribute is just for explanation
			else if(a.getName().equals("name"))
			{
				name = a.getValue();
			}
		}
		
		// Iterate through the children and handle the <Triggers>
		i = children.iterator();
		// Only Triggers children matter; any other child is ignored.
		while(i.hasNext())
		{
			Element elem = (Element) i.next();
			
			if(elem.getName().equals("Triggers"))
			{				
				parseTriggers(elem.getChildren(), button);
			}
		}
		
		// With no w or h attribute, the size stays 0 and the button cannot be clicked.
		button.setBounds(x, y, w, h);
		
		if(name != null)
		{
			button.setToolTipText("[Button]: "+name+" ("+x+", "+y+")");
		}
		
		panel.add(button);
		panel.moveToFront(button);
		panel.repaint();
	}
	
	/**
	 * Adds one mouse listener per Trigger. The action picks the event: "up" on release, "down" on
	 * press, "double" on a click whose count is exactly 2. The value picks the effect on the
	 * target group: "true", "false" or "toggle".
	 */
	public void parseTriggers(List nodes, TransparentButton b)
	{
		// Link each trigger to a mouse listener that shows or hides the target group
		Iterator i = nodes.iterator();		
		
		while(i.hasNext())
		{
			Element e = (Element) i.next();
			
			// Check if its a Trigger
			if(e.getName().equals("Trigger"))
			{
				// property is read but the listeners use only action, target and value.
				List attr = e.getAttributes();
				
				String action, target, property, value;
				action = target = property = value = null;
				
				Iterator j = attr.iterator();
				
				while(j.hasNext())
				{
					Attribute a = (Attribute) j.next();
					
					if(a.getName().equals("action"))
					{
						action = a.getValue();
					}
					else if(a.getName().equals("target"))
					{
						target = a.getValue();
					}
					else if(a.getName().equals("property"))
					{
						property = a.getValue();
					}
					else if(a.getName().equals("value"))
					{
						value = a.getValue();
					}									
				}
				
				// Final copies so the anonymous listener can capture them.
				final String 
					a = action, 
					t = target, 
					v = value;
				
				b.addMouseListener(new MouseListener() {
					
					@Override
					public void mouseReleased(MouseEvent arg0) {
						
						// if action = up
						if(a.equals("up"))
						{
							System.out.println("action: '"+a+"'");
														
							// The target is looked up when the event fires, so a group declared
							// after the button is still found.
							JLayeredPane elem = jlpElementGroup.get(t);
							
							if(v.equals("true"))
							{	
								elem.setVisible(true);
								
								// Only the up action brings a shown group to the front of the main
								// display.
								jlpDisplay.moveToFront(elem);							
							}
							else if(v.equals("false"))
							{								
								elem.setVisible(false);																								
							}	
							else if(v.equals("toggle"))
							{								
								elem.setVisible(!elem.isVisible());																
							}
						}
					}
					
					@Override
					public void mousePressed(MouseEvent arg0) {
						
						if(a.equals("down"))
						{
							System.out.println("action: '"+a+"'");
							
							JLayeredPane elem = jlpElementGroup.get(t);
							
							if(v.equals("true"))
							{	
								elem.setVisible(true);
							}
							else if(v.equals("false"))
							{								
								elem.setVisible(false);																								
							}	
							else if(v.equals("toggle"))
							{								
								elem.setVisible(!elem.isVisible());																
							}
						}
					}
					
					@Override
					public void mouseExited(MouseEvent arg0) {}
					
					@Override
					public void mouseEntered(MouseEvent arg0) {}
					
					@Override
					public void mouseClicked(MouseEvent arg0) {
						
						if(a.equals("double"))
						{
							// Swing counts consecutive clicks; a triple click reports 3 and does
							// nothing here.
							if(arg0.getClickCount() == 2)
							{
								System.out.println("action: '"+a+"'");
								
								JLayeredPane elem = jlpElementGroup.get(t);
								
								if(v.equals("true"))
								{	
									elem.setVisible(true);
								}
								else if(v.equals("false"))
								{								
									elem.setVisible(false);																								
								}	
								else if(v.equals("toggle"))
								{								
									elem.setVisible(!elem.isVisible());																
								}
							}
						}
					}
				});					
			}
		}
	}
	
	/**
	 * Makes a layered pane for an ElementGroup, registers it by name for triggers and fills it
	 * with the supported children, recursing into nested groups. Other child tags, such as
	 * VarArray or MusicControl, are ignored inside a group.
	 */
	public void parseEG(Element e, JLayeredPane panel)
	{
		// Create a panel and add the group's elements to it
		String name = "";
		// Groups start visible unless the attribute is "false" or the number 0.
		boolean visibility = true;
		
		List attr = e.getAttributes();

		// Get the Attributes of this ElementGroup
		Iterator j = attr.iterator();
		
		while(j.hasNext())
		{
			Attribute a = (Attribute)j.next();
			
			if(a.getName().equals("name"))
			{
				name = a.getValue();
			}
			else if(a.getName().equals("visibility"))
			{				
				if(a.getValue().equals("true"))
				{
					visibility = true;					
				}
				else if(a.getValue().matches("\\d+(\\.\\d+)?"))
				{
					double tmp = Double.parseDouble(a.getValue());
					
					if(tmp > 0)
					{
						visibility = true;
					}
					else
					{
						visibility = false;
					}					
				}
				else if(a.getValue().equals("false"))
				{
					visibility = false;
				}				
			}			
		}
		
		// Create new Panel for the children Elements
		JLayeredPane jlpEG = new JLayeredPane();
		// An earlier pane with the same name is replaced in the map, so triggers reach the latest
		// one.
		jlpElementGroup.put(name, jlpEG);
		jlpEG.setVisible(visibility);
		
		// The group panel uses the whole width and height of the parent panel
		jlpEG.setBounds(0, 0, panel.getWidth(), panel.getHeight());
		// The pane covers its parent from (0, 0), so children use the same coordinates as the
		// parent. On jlpDisplay that is the full screen size.
		panel.add(jlpEG);
		panel.moveToFront(jlpEG);
		panel.repaint();
		
		// Get the children elements: Texts, DateTimes, Images, Times, ElementGroups and Buttons
		List nlChilds = e.getChildren();
		// Children are parsed in document order, and each is moved to the front, so later children
		// draw over earlier ones.
		j = nlChilds.iterator();
		
		while(j.hasNext())
		{
			Element eChild = (Element)j.next();
			
			if(eChild.getName().equals("Text"))
			{
				parseText(eChild.getAttributes(), jlpEG);					
			}
			else if(eChild.getName().equals("DateTime"))
			{
				parseDateTime(eChild.getAttributes(), jlpEG);
			}
			else if(eChild.getName().equals("Image"))
			{
				parseImg(eChild.getAttributes(), jlpEG);
			}
			else if(eChild.getName().equals("Time"))
			{
				parseTime(eChild.getAttributes(), jlpEG);	
			}
			else if(eChild.getName().equals("ElementGroup"))
			{
				// The nested group is sized to this group's pane, which already has the full
				// parent size.
				parseEG(eChild, jlpEG);	
			}
			else if(eChild.getName().equals("Button"))
			{
				parseButton(eChild, jlpEG);	
			}
		}		
	}
	
	/**
	 * Builds a MusicControl pane at x, y with its Image, Text and Button children. The pane is
	 * registered by name and added to the main display.
	 */
	public void parseMC(Element e)
	{
		List attr = e.getAttributes();
		// The pane starts with zero size; w and h grow below to the largest image.
		JLayeredPane music = new JLayeredPane();
		Iterator i; 
		String nodeName, nodeValue, name;		
		name = null;
		int x, y, w, h;
		x = y = w = h = 0;
		// Visible unless the attribute is "false" or the number 0.
		boolean visibility = true;		
		
		// We have to parse through the attributesList
		i = attr.iterator();
		
		while(i.hasNext())
		{
			Attribute a = (Attribute)i.next();
					
			nodeName = a.getName();
			nodeValue = a.getValue();
			
			if(nodeName.equals("name"))
			{
				name = nodeValue;
			}
			else if(nodeName.equals("x"))
			{
				x = (int) Double.parseDouble(arParser.parse(nodeValue)+"");
			}
			else if(nodeName.equals("y"))
			{
				y = (int) Double.parseDouble(arParser.parse(nodeValue)+"");
			}
			else if(a.getName().equals("visibility"))
			{				
				if(a.getValue().equals("true"))
				{
					visibility = true;					
				}
				else if(a.getValue().matches("\\d+(\\.\\d+)?"))
				{
					double tmp = Double.parseDouble(a.getValue());
					
					if(tmp > 0)
					{
						visibility = true;
					}
					else
					{
						visibility = false;
					}										
				}
				else if(a.getValue().equals("false"))
				{
					visibility = false;
				}				
			}			
		}
		
		// Set the children values here.. w and h are always changing for MusicControl
		List nl = e.getChildren();
		
		// Only Images, Texts and Buttons are handled
		i = nl.iterator();		
		
		while(i.hasNext())
		{
			Element elem = (Element)i.next();
			
			nodeName = elem.getName();
			attr = elem.getAttributes();
			
			if(nodeName.equals("Image"))
			{
				parseImg(attr, music);
				
				// parseImg adds the image last, so the last component is the one just made.
				int count = music.getComponentCount();
				Component img = music.getComponent(count-1);
				
				// Uses each image's own width and height, not its offset; images of 300 by 80 and
				// 200 by 120 give a 300 by 120 pane.
				if(img.getWidth() > w) w = img.getWidth();
				if(img.getHeight() > h) h = img.getHeight();
			}
			else if(nodeName.equals("Text"))
			{
				// Texts do not enlarge the pane, so text outside the images' size is cut off.
				parseText(attr, music);				
			}
			else if(nodeName.equals("Button"))
			{				
				// Buttons here get pressed and normal images instead of the trigger handling of
				// parseButton.
				parseMCButton(elem, music);				
			}
		}
		
		// Set the bounds and show the music control
		music.setBounds(x, y, w, h);
		// A MusicControl shares the name map with ElementGroups, so triggers can target it.
		jlpElementGroup.put(name, music);
		music.setVisible(visibility);
		
		// Added to jlpDisplay directly, whatever panel the caller uses.
		jlpDisplay.add(music);
		jlpDisplay.moveToFront(music);
		jlpDisplay.repaint();		
	}
	
	/**
	 * Builds a music button from two images, one for Normal and one for Pressed, and a transparent
	 * button on top that swaps them on press and release. Both Normal and Pressed children with an
	 * Image inside are required.
	 */
	public void parseMCButton(Element e, JLayeredPane panel)
	{
		TransparentButton b = new TransparentButton();
		List attr = e.getAttributes();
		Iterator i;
		String name = null;
		int x, y, w, h;
		x = y = w = h = 0;
		
		i = attr.iterator();
		
		while(i.hasNext())
		{
			Attribute a = (Attribute) i.next();
			
			if(a.getName().equals("name"))
			{
				name = a.getValue();
			}
			else if(a.getName().equals("x"))
			{
				

				x = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}
			else if(a.getName().equals("y"))
			{
				y = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}
			else if(a.getName().equals("w"))
			{
				w = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}
			else if(a.getName().equals("h"))
			{
				h = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}						
		}
		
		// Add two images to this transparant button
		Element norm = e.getChild("Normal");
		// Both labels are placed at their own x and y within the music pane, independent of the
		// button's bounds.
		final JLabel normal = parseButtonImg(norm.getChild("Image").getAttributes());
		Element press = e.getChild("Pressed");
		final JLabel pressed = parseButtonImg(press.getChild("Image").getAttributes());
		
		// Add MouseListener to make it work
		b.addMouseListener(new MouseListener() {
			
			// Release shows the normal image again and hides the pressed one.
			@Override
			public void mouseReleased(MouseEvent arg0) {
				normal.setVisible(true);
				pressed.setVisible(false);
			}
			
			@Override
			public void mousePressed(MouseEvent arg0) {
				// Press swaps to the pressed image until release.
				pressed.setVisible(true);
				normal.setVisible(false);
			}
			
			@Override
			public void mouseExited(MouseEvent arg0) {}
			
			@Override
			public void mouseEntered(MouseEvent arg0) {}
			
			@Override
			public void mouseClicked(MouseEvent arg0) {}
		});
		
		if(name != null)
		{
			b.setName(name);
			b.setToolTipText("[MCButton]: "+name);
		}
		
		// The button gets the given size and sits on top, so it receives the clicks over both
		// images.
		b.setBounds(x, y, w, h);
		
		b.setVisible(true);							
		
		// The pause button starts with its normal image hidden as well, so it shows no image until
		// pressed.
		if("music_pause".equals(name))
		{
			normal.setVisible(false);
		}
		// The pressed image is hidden until the first press.
		pressed.setVisible(false);
		
		// Add all to panel
		panel.add(normal);
		// Added in this order, each brought to the front, so the button ends up topmost.
		panel.moveToFront(normal);
		panel.add(pressed);
		panel.moveToFront(pressed);
		// Not added to lsButtons, so Toggle Buttons does not change music buttons.
		panel.add(b);
		panel.moveToFront(b);
		panel.repaint();
	}
	
	/**
	 * Loads src as given from the manifest's folder, with no srcid handling, and returns a label
	 * scaled to w and h. A zero w or h takes the image's own size.
	 */
	public JLabel parseButtonImg(List attr)
	{
		Iterator i;
		String src = null;
		int x, y, w, h;
		x = y = w = h = 0;
		
		i = attr.iterator();
		
		while(i.hasNext())
		{
			Attribute a = (Attribute)i.next();
			
			if(a.getName().equals("src"))
			{
				src = a.getValue();
			}
			else if(a.getName().equals("x"))
			{

				x = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}
			else if(a.getName().equals("y"))
			{
				y = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}
			else if(a.getName().equals("w"))
			{
				w = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}
			else if(a.getName().equals("h"))
			{
				h = (int) Double.parseDouble(arParser.parse(a.getValue())+"");
			}						
		}
		
		// With no src attribute, the path ends in "null".
		ImageIcon srcImage = new ImageIcon(advancedFolder+File.separator+src);
		
		if(h == 0)
		{
			h = srcImage.getIconHeight();
		}
		
		if(w == 0)
		{
			w = srcImage.getIconWidth();
		}
		
		// Resize the image first
		Image tmpImage = srcImage.getImage();
		Image tmpImage2 = tmpImage.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH);
		srcImage = new ImageIcon(tmpImage2);
		
		JLabel label = new JLabel(srcImage);
		// The caller adds the label; this method only places it.
		label.setBounds(x, y, w, h);
		
		return label;		
	}
	
	/**
	 * Builds a SQL query from a ContentProviderBinder's attributes, runs it against a local SQLite
	 * file chosen from the uri, stores the row count under the count name, and reads variables
	 * from the first row. Without a matching uri or an open connection, it warns and returns
	 * without variables.
	 */
	public void parseCPB(Element e) throws SQLException
	{
		List attr = e.getAttributes();
		
		String countName = "";
		String query = "";
		String format, paras, uri, select, from, where, order;
		// where and order default to empty text so they can be appended directly.
		format = paras = uri = select = from = null;
		where = "";
		order = "";
		
		// See in which tree we are and which queries we need
		Iterator i = attr.iterator();
		while(i.hasNext())
		{
			Attribute a = (Attribute)i.next();
			
			String name = a.getName();
			String value = a.getValue();
			
			if(debug) System.out.println("Attribute: '"+name+"' Value: "+value);
			
			if(name.equals("columns"))
			{
				// The columns attribute is used verbatim after SELECT.
				select = "SELECT "+value;
			}
			else if(name.equals("count") || name.equals("countName"))
			{
				// A leading # is dropped so the name matches how paras look it up.
				if(value.startsWith("#"))
				{
					value = value.substring(1);
				}
				
				// Without count or countName, the row count is stored under the "" key.
				countName = value.trim();
			}
			else if(name.equals("order"))
			{
				// The order clause is appended only when the query runs.
				order = " ORDER BY "+value;
			}
			else if(name.equals("where"))
			{
				where = " WHERE "+value;
			}
			else if(name.equals("whereFormat"))
			{
				format = value;
			}
			else if(name.equals("whereParas"))
			{
				paras = value;
			}
			else if(name.equals("uri"))
			{
				uri = value;
			}
			else if(name.equals("uriFormat"))
			{
				
			}
			else if(name.equals("uriParas"))
			{
				
			}
		}
		
		// Without a uri, no query is built and no new connection is opened.
		if(uri != null)
		{			
			String db = uri.substring(uri.lastIndexOf("/")+1);
			
			// The last part of the uri is used as table name
			query = select +" FROM "+db+where;
			
			// A uri containing this marker reads from a fixed database file in the working
			// directory.
			if(uri.contains("brogent"))
			{
				this.conn = DriverManager.getConnection("jdbc:sqlite:bgtWeather.db");
			}
			else if(uri.equals("content://call_log/calls") || uri.equals("content://sms/inbox"))
			{
				// Only these two exact uris use the system database; any other uri opens nothing
				// here.
				this.conn = DriverManager.getConnection("jdbc:sqlite:"+sys_db);
			}
		}
		
		// After the previous binder closed the connection, isClosed is true unless a new one was
		// opened above, so unmatched uris end here.
		if(this.conn != null && !this.conn.isClosed())
		{			
			System.out.println("Query: "+query);				
						
			// Run the query on the database
			Statement statement = this.conn.createStatement();
							
			// Throws SQLException for an unknown table or bad SQL, and parseManifest then stops.
			columns = statement.executeQuery(query+order);
			
			// Count the rows, then run the query again and stand on its first row
			int rows = 0;
			// The row count comes from stepping through the whole result.
			while(columns.next())
			{
				rows++;
			}
			// The query runs again so the new result can be placed on its first row.
			columns = statement.executeQuery(query+order);
			// On an empty result this is false and the result has no current row, so column reads
			// below fail and are reported.
			columns.next();
			
			System.out.println("Rows: "+rows);
			System.out.println(columns);
			
			// The count is stored as an int variable, for example "3" for three rows.
			cpbVars.put(countName, new TypeVal("int", rows+""));
		}
		else
		{
			System.err.println("[Warning]: Connection is closed or your db wasn't found");
			return;
		}						
		
		// Must run before close, since it reads from the open result.
		parseCPBVars(e);
		
		this.conn.close();
	}
	
	/**
	 * Reads each Variable child: the column comes from the current, first row of the last query.
	 * The variable is stored in cpbVars only when type, name and a column value are all present.
	 */
	public void parseCPBVars(Element e)
	{
		List l = e.getChildren();
		String value = null;
		String name = null;
		String type = null;
		int row = 0;
		Iterator i = l.iterator();
		
		while(i.hasNext())
		{
			Element currElem = (Element)i.next();
			
			// Get the variables
			if(currElem.getName().equals("Variable"))
			{
				// Cleared per Variable, so one Variable's attributes do not carry into the next.
				value = name = type = null;
				List attr = currElem.getAttributes();
				
				// Get all attributes (column, row, name)
				Iterator j = attr.iterator();
					
				while(j.hasNext())
				{
					Attribute currAttr = (Attribute)j.next();
					
					if(currAttr.getName().equals("column"))
					{							
						try
						{
							// Columns are looked up by label, as given in the attribute.
							value = columns.getString(currAttr.getValue());
							
							// SQL NULL is stored as the text "null" so the variable still gets
							// stored.
							if(value == null)
							{
								value = "null";
							}
							
							System.out.println("Column ("+currAttr.getValue()+") Value: "+value);							
						}
						catch(SQLException sqle)
						{
							// A failed read leaves value null, so this Variable is skipped.
							System.err.println("[Warning]: The column '"+currAttr.getValue()+"' could not be read: "+sqle.getMessage());
						}											
					}
					else if(currAttr.getName().equals("name"))
					{
						name = currAttr.getValue();
					}
					else if(currAttr.getName().equals("row"))
					{
						row = (int) Double.parseDouble(arParser.parse(currAttr.getValue())+"");							
					}
					else if(currAttr.getName().equals("type"))
					{
						type = currAttr.getValue();
					}							
				}
				
				// Before we add it to the List, check if all necessary vars are set
				if(type != null && name != null && value != null)
				{
					// A later Variable with the same name replaces the earlier one.
					this.cpbVars.put(name, new TypeVal(type, value));
				}
			}
		}
	}
	
	/**
	 * Reads a VarArray: Var children map names to absolute indexes, and Item children append
	 * values to alItems. The offset is the list length before this VarArray, so indexes from
	 * different VarArrays do not collide. Example: with 3 items already collected, index 0 here
	 * refers to alItems position 3.
	 */
	public void parseVA(Element e)
	{		
		// The type is taken from the first attribute, whatever its name.
		sVararrayType = ((Attribute)e.getAttributes().get(0)).getValue();
		
		if(debug) System.out.println("VarArray Type: "+sVararrayType);
						
		List nlVA = e.getChildren();
		Iterator j = nlVA.iterator();
		
		while(j.hasNext())
		{
			Element elem = (Element)j.next();
			
			// Check if there is a vars-tag
			if(elem.getName().equals("Vars"))
			{				
				// Only Var children inside Vars are read; other tags there are skipped.
				List nlVAVars = elem.getChildren();
				Iterator k = nlVAVars.iterator();
				
				while(k.hasNext())
				{
					Element var = (Element)k.next();
					
					// If its a var-tag
					if(var.getName().equals("Var"))
					{
						List attr = var.getAttributes();
						Iterator l = attr.iterator();
						
						while(l.hasNext())
						{
							Attribute a = (Attribute)l.next();
							
							if(debug) System.out.println("Var::Attribute: "+a.getName()+" Value: "+a.getValue());
							
							if(a.getName().equals("name"))
							{								
								varName = a.getValue();
							}
							else if(a.getName().equals("index"))
							{
								// The offset is listItemsLength from before this call, since it is
								// raised only at the end.
								varIndex = ((int)Double.parseDouble(arParser.parse(a.getValue())+""))+listItemsLength;
							}
						}
						
						// Add parsed values to the map for correct saving
						mapVariables.put(varName, varIndex);
					}
				}
			}
			// Just add all given stuff in Items to an ArrayList
			else if(elem.getName().equals("Items"))
			{
				List nlVAItems = elem.getChildren();
				Iterator k = nlVAItems.iterator();
								
				while(k.hasNext())
				{
					Element var = (Element)k.next();
					
					// Each value attribute of an Item becomes one list entry, all with the
					// VarArray's type.
					if(var.getName().equals("Item"))
					{
						List attr = var.getAttributes();
						Iterator l = attr.iterator();
						
						while(l.hasNext())
						{
							Attribute a = (Attribute)l.next();								
							
							if(debug) System.out.println("Item::Attribute: "+a.getName()+" Value: "+a.getValue());
							
							if(a.getName().equals("value"))
							{								
								// Add the item value to the item list
								alItems.add(new TypeVal(sVararrayType, a.getValue()));
							}
						}		
					}
				}	
			}
		}
		
		if(debug) System.out.println("mapItemsSize: "+alItems.size());
		
		// Raising the length here moves the offset past this VarArray's items for the next one.
		if(listItemsLength < alItems.size())
		{
			this.listItemsLength = alItems.size();	
		}
	}
	
	/**
	 * Lays out the control tab with absolute bounds: input fields, battery slider and category,
	 * the saved screen size, labels for the current values, and the Preview button. The Preview
	 * handler drives every parse.
	 */
	public void createControlPanel()
	{
		// Header for input
		jpControlPanel.add(createLabel("", "Type in some variables", 10, 10, 150, 20));
		
		// Missed calls
		jpControlPanel.add(createLabel("missed_calls", "Missed Calls:", 25, 40, 80, 20));
		// Digits only, at most MAX characters, through the shared filter.
		jtfMissed_calls = new JTextField(MAX);						
		((AbstractDocument)jtfMissed_calls.getDocument()).setDocumentFilter(new DocumentSizeFilter(MAX, "[0-9]+"));		
		jtfMissed_calls.setBounds(110, 40, 100, 20);
		jpControlPanel.add(jtfMissed_calls);
		
		// Unread texts
		jpControlPanel.add(createLabel("unread_texts", "Unread Texts:", 25, 60, 80, 20));
		jtfUnread_texts = new JTextField(MAX);
		((AbstractDocument)jtfUnread_texts.getDocument()).setDocumentFilter(new DocumentSizeFilter(MAX, "[0-9]+"));
		jtfUnread_texts.setBounds(110, 60, 100, 20);
		jpControlPanel.add(jtfUnread_texts);
		
		// Level
		jpControlPanel.add(createLabel("level", "Level:", 25, 80, 80, 20));		
		// Shows the slider value and is updated by the listener below.
		slideLevel = createLabel("slideLevel", "50%", 110, 80, 100, 20);
		jpControlPanel.add(slideLevel);
		
		// Range 0 to 100, starting at 50.
		slLevel = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);		
		// Improve the Slider visually
		slLevel.setMinorTickSpacing(5);
		slLevel.setMajorTickSpacing(10);
		slLevel.setPaintTicks(true);					
		slLevel.setBounds(250, 80, 200, 35);
		slLevel.setBackground(Color.gray);
		
		slLevel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) 
			{
				// Only the display text changes here; Preview copies the value into presets.
				slideLevel.setText(slLevel.getValue()+"%");	
			}
		});
		
		jpControlPanel.add(slLevel);
		
		// Category
		jpControlPanel.add(createLabel("category", "Category:", 25, 100, 80, 20));
		// The order sets battery_state, and parseText compares the selected text with Text
		// category attributes.
		String [] categories = {"Normal", "Charging", "BatteryLow", "BatteryFull"};
		cCategory = new JComboBox(categories);		
		cCategory.setSelectedIndex(0);
		cCategory.setBounds(110, 100, 100, 20);
		jpControlPanel.add(cCategory);
		
		// Header for presets
		jpControlPanel.add(createLabel("", "Preset variables", 10, 140, 150, 20));
		
		// screen width
		jpControlPanel.add(createLabel("", "#screen_width:", 25, 170, 100, 20));
		// Shows the size read at startup; it does not change during the session.
		jpControlPanel.add(createLabel("", presets.get("screen_width")+"", 130, 170, 80, 20));
		
		// screen height
		jpControlPanel.add(createLabel("", "#screen_height:", 25, 190, 100, 20));
		jpControlPanel.add(createLabel("", presets.get("screen_height")+"", 130, 190, 80, 20));
		
		// Header for actual values
		jpControlPanel.add(createLabel("", "Actual variables", 10, 230, 150, 20));
		
		// Define what rows of info we want to display
				
		// Missed Calls
		jpControlPanel.add(createLabel("", "Missed Calls:", 25, 260, 110, 20));
		lMissed_calls = createLabel("", "", 130, 260, 100, 20);		
		jpControlPanel.add(lMissed_calls);
		
		// Unread Texts
		jpControlPanel.add(createLabel("", "Unread Texts:", 25, 280, 110, 20));
		lUnread_texts = createLabel("", "", 130, 280, 100, 20);	
		jpControlPanel.add(lUnread_texts);
		
		// Level
		jpControlPanel.add(createLabel("", "Batterylevel:", 25, 300, 110, 20));
		lLevel = createLabel("", "", 130, 300, 100, 20);	
		jpControlPanel.add(lLevel);
		
		// Category
		jpControlPanel.add(createLabel("", "Batterystatus:", 25, 320, 110, 20));
		lCategory = createLabel("", "", 130, 320, 80, 20);	
		jpControlPanel.add(lCategory);
		
		// AMPM
		jpControlPanel.add(createLabel("", "AM/PM:", 25, 340, 110, 20));
		lAmpm = createLabel("", "", 130, 340, 80, 20);	
		jpControlPanel.add(lAmpm);
		
		// Month
		jpControlPanel.add(createLabel("", "Month:", 25, 360, 110, 20));
		lMonth = createLabel("", "", 130, 360, 80, 20);	
		jpControlPanel.add(lMonth);
		
		// Day of week
		jpControlPanel.add(createLabel("", "Day of Week:", 25, 380, 110, 20));
		lDay_of_week = createLabel("", "", 130, 380, 80, 20);	
		jpControlPanel.add(lDay_of_week);
		
		// Current Time
		jpControlPanel.add(createLabel("", "Time:", 25, 400, 110, 20));
		lTime = createLabel("", "", 130, 400, 150, 20);	
		jpControlPanel.add(lTime);
		
		// Time_sys
		jpControlPanel.add(createLabel("", "Time_sys:", 25, 420, 110, 20));
		lTime_sys = createLabel("", "", 130, 420, 150, 20);	
		jpControlPanel.add(lTime_sys);
		
		// Button to preview Lockscreen
		JButton preview = new JButton("Preview");
				
		preview.setBounds(180, 640, 120, 25);
		
		// Preview needs a manifest and a font. It refreshes all presets, copies the inputs into
		// presets and labels, adds the extra buttons on first use, then reparses.
		preview.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent arg0) 
			{
				// Checked first, since parse reads FManifest and FConfig.
				if(FManifest == null)
				{
					// Show an error message!
					JOptionPane.showMessageDialog(jfWindow, "Please choose the 'manifest.xml' file first", "File Error", JOptionPane.ERROR_MESSAGE);
				}
				else if(font == null)
				{				
					// Tell the user that he should select a font
					JOptionPane.showMessageDialog(jfWindow, "Please select a font", "No Font selected", JOptionPane.ERROR_MESSAGE);
				}
				else
				{
					// First update all presets
					setSystemVars();					
					
					// Number of missed calls can be 0
					if(jtfMissed_calls.getText().isEmpty())
					{
						// An empty field counts as 0.
						lMissed_calls.setText("0");
						presets.put("call_missed_count", 0L);
					}
					else
					{
						lMissed_calls.setText(jtfMissed_calls.getText());
						// The filter allows only digits, so parseLong sees a plain number.
						presets.put("call_missed_count", Long.parseLong(jtfMissed_calls.getText()));
					}
					
					// Number of text messages can be 0
					if(jtfUnread_texts.getText().isEmpty())
					{
						lUnread_texts.setText("0");
						presets.put("sms_unread_count", 0L);
					}
					else
					{
						lUnread_texts.setText(jtfUnread_texts.getText());
						presets.put("sms_unread_count", Long.parseLong(jtfUnread_texts.getText()));
					}
					
					// Set the rest of the variables: level, ampm, month, day_of_week
					lLevel.setText(slLevel.getValue()+"%");
					presets.put("battery_level", (long)slLevel.getValue());
					
					// Shows the name and index, for example "Charging (1)".
					lCategory.setText(cCategory.getSelectedItem().toString()+" ("+presets.get("battery_state")+")");
					lAmpm.setText(presets.get("ampm")+"");
					lMonth.setText(presets.get("month")+"");
					
					lDay_of_week.setText(presets.get("day_of_week")+"");
					lTime.setText(presets.get("time")+"");
					lTime_sys.setText(presets.get("time_sys")+"");									
					
					// Create Options to create: Screenshot and Zip															
					if(!bParse)
					{								
						// SCREENSHOT
						JButton bScreenshot = new JButton("Screenshot");
						// Screenshot, Create mtz and Toggle Buttons are added only once because
						// bParse stays true afterwards.
						bScreenshot.setBounds(180, 610, 120, 25);
						bScreenshot.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent arg0) {								
								makeScreenshot();
							}
						});
												
						// ZIP
						JButton bZip = new JButton("Create mtz");
						bZip.setBounds(180, 580, 120, 25);
						bZip.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {

								// Starts from the last used name; a new name replaces mtzName
								// before createZip runs.
								JTextField zipfile = new JTextField(mtzName);
								
								Object[] message = {"Filename:", zipfile};
								
								int s = JOptionPane.showConfirmDialog(null, message, "Output file", JOptionPane.OK_CANCEL_OPTION);
								
								if(s == JOptionPane.OK_OPTION)
								{
									// An empty name cancels the packaging.
									if(!zipfile.getText().isEmpty())
									{
										// Update zipfile name
										mtzName = zipfile.getText();										
										createZip();
									}
								}								
							}
						});
						
						jpControlPanel.add(bZip);												
						jpControlPanel.add(bScreenshot);
						jpControlPanel.repaint();
						
						bParse = true;
						
						JButton toggleButtonOpaq = new JButton("Toggle Buttons");
						toggleButtonOpaq.setBounds(180, 550, 120, 25);
						toggleButtonOpaq.addActionListener(new ActionListener() {
							
							@Override
							public void actionPerformed(ActionEvent arg0) {
								
								// Every button parsed so far switches between fully transparent
								// and half visible.
								for(int i = 0; i < lsButtons.size(); i++)
								{
									lsButtons.get(i).toggleVisibility();
								}
								
							}
						});
						
						jpControlPanel.add(toggleButtonOpaq);
					}
					
					// Finally call the xml manifest parser etc
					parse();										
				}
			}
		});
		
		
		jpControlPanel.add(preview);
				
		// Write Signature		
		JLabel signature = new JLabel("<html>developed by:<br>dev.one@forum.example<br>dev.two@team.example</html>");
		signature.setFont(new Font("Monospaced", Font.PLAIN, 11));
		signature.setHorizontalAlignment(JLabel.CENTER);
		signature.setBounds(0, 620, 480, 200);					
		jpControlPanel.add(signature);
	}
	
	/**
	 * Builds a File menu with Open XML and Select Font. Opening a manifest sets the folders used
	 * by parsing, screenshots and zipping; choosing a font stores its name in the settings file.
	 */
	public void createMenu()
	{
		// Create the menu bar.
		JMenuBar menubar = new JMenuBar();
		
		// Add the menu to the window
		jfWindow.setJMenuBar(menubar);
		
		// Define a new menu for the customization
		JMenu menuFile = new JMenu("File");
		
		// MenuItems for customization
		JMenuItem fileOpen = new JMenuItem("Open XML");
		fileOpen.setToolTipText("open the manifest.xml file");
		
		// Font
		JMenuItem selectFont = new JMenuItem("Select Font");
		selectFont.setToolTipText("select the font for your lockscreen");
		
		// Add them to the menu			
		menuFile.add(fileOpen);	
		menuFile.add(selectFont);
		
		menubar.add(menuFile);
		
		fileOpen.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event)
			{
				JPanel ofDialog = new JPanel();
				ofDialog.setLayout(new BorderLayout());
				JFileChooser openFile = new JFileChooser();
				// Starts in the folder saved in the settings file, which is the user's home until
				// a manifest is chosen.
				openFile.setCurrentDirectory(new File(advancedFolder));
				
				FileNameExtensionFilter filter = new FileNameExtensionFilter("*.xml", "xml");
				openFile.addChoosableFileFilter(filter);				
				
				// Any result other than approval leaves all paths unchanged.
				int ret = openFile.showDialog(ofDialog, "Open");
				
				if (ret == JFileChooser.APPROVE_OPTION) 
				{					
					// Now define the filepath to the advanced folder (xml, preview, wallpaper)
					FManifest = openFile.getSelectedFile();	
					
					// Initialize the advancedFolder variable and set the config path
					advancedFolder = FManifest.getParent();
					
					// config.xml is expected next to the manifest.
					FConfig = new File(advancedFolder+File.separator+sConfigXML);
					
					// Update the xml-file with the new path
					updateXMLFileEntry("path", advancedFolder, configFile);
					
					// Keeps the trailing separator so names can be appended directly: a manifest
					// in /t/a/advance gives folder "/t/a/", and wpFolder "/t/a/wallpaper".
					folder = advancedFolder.substring(0, (advancedFolder.lastIndexOf(File.separator)+1));
					
					wpFolder = folder+"wallpaper";
					preFolder = folder+"preview";
					fontFolder = folder+"fonts";
					
					// Set the background file too
					File tmp_background_folder = new File(wpFolder);						

					// Without a wallpaper folder, the background from an earlier manifest remains.
					if(tmp_background_folder.exists() && tmp_background_folder.isDirectory())
					{											
						File tmp_background = new File(tmp_background_folder.getAbsoluteFile()+File.separator+"default_lock_wallpaper.jpg");
						File tmp_background2 = new File(tmp_background_folder.getAbsoluteFile()+File.separator+"default_lock_wallpaper.jpeg");
						File tmp_background3 = new File(tmp_background_folder.getAbsoluteFile()+File.separator+"default_lock_wallpaper.png");
						
						// Checked in order jpg, jpeg, png; the first file found wins.
						if(tmp_background.exists())
						{
							background = tmp_background.getAbsolutePath();
						}
						// Fall back to the jpeg and png wallpapers
						else if(tmp_background2.exists())
						{
							background = tmp_background2.getAbsolutePath();
						}
						else if(tmp_background3.exists())
						{
							background = tmp_background3.getAbsolutePath();
						}
					}
					else
					{
						// Also reached when the folder exists but none of the three files does.
						System.err.println("[Warning]: No background image found!");
					}
					
					System.out.println("Your selected manifest file: '"+FManifest+"'");
					System.out.println("'advance' folder: '"+advancedFolder+"'");
				}
			}
		});
		
		selectFont.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// The chooser starts at the current font.
				JFontChooser fontChooser = new JFontChooser();
				fontChooser.setSelectedFont(font);
								
				int result = fontChooser.showDialog(jfWindow);
				
				// A result of 0 is taken as approval.
				if (result == 0) 
				{
					// updateXMLFileEntry below reloads the settings, which replaces this with a
					// plain 12-point font of the same name.
					font = fontChooser.getSelectedFont();
					
					// Save the font and show its name in the console
					updateXMLFileEntry("font", font.getFontName(), configFile);
			        System.out.println("Selected Font: "+font);
				}
			}
		});
	}
	
	/**
	 * Paints the display pane into an RGB image of its size and saves it as a numbered JPEG in the
	 * preview folder.
	 */
	public void makeScreenshot()
	{
		// TYPE_INT_RGB has no alpha, so transparent areas come out as black in the JPEG.
		BufferedImage img = new BufferedImage((jlpDisplay.getWidth()),
                jlpDisplay.getHeight(), BufferedImage.TYPE_INT_RGB);
		
		Graphics gx = img.getGraphics();
      
		// Painting directly into the image includes hidden layers only as far as Swing paints
		// visible children.
		jlpDisplay.paint(gx);
      
		// Example: the third screenshot of a run is preview_lockscreen_2.jpg.
		File output = new File(preFolder+File.separator+"preview_lockscreen_"+screenshot+".jpg");
		
		if(!output.exists())
		{
			// Creates the preview folder and its parents if missing.
			output.getParentFile().mkdirs();
		}
      
		try 
		{
			ImageIO.write(img, "jpg", output);
		} 
		catch (IOException e) 
		{           
			e.printStackTrace();
		}
      
		// The counter grows even when writing fails.
		screenshot++;
	}
	
	/**
	 * Asks which extras to include, then packs the manifest folder's files into an inner zip named
	 * lockscreen, and builds the mtz from the chosen folders, that inner zip and description.xml.
	 * The inner file is deleted at the end.
	 */
	public void createZip()
	{
		try 
		{				
			// New check boxes each time, registered with this object so itemStateChanged tracks
			// them.
			cbWP = new JCheckBox("Wallpaper");
			cbPRE = new JCheckBox("Preview");
			cbFont = new JCheckBox("Font");
			
			cbWP.setSelected(wantWP);
			cbPRE.setSelected(wantPRE);
			cbFont.setSelected(wantFont);
			
			cbWP.addItemListener(this);
			cbPRE.addItemListener(this);
			cbFont.addItemListener(this);
			
			Object[] message = {"Include Wallpaper?", cbWP, "Include Previews?", cbPRE, "Include Font?", cbFont};
			
			int s = JOptionPane.showConfirmDialog(null, message, "Includes", JOptionPane.OK_CANCEL_OPTION);
			
			// Nothing is written unless OK is chosen.
			if(s == JOptionPane.OK_OPTION)
			{				
				// Create the MTZ File
				ZipOutputStream mtzZip = new ZipOutputStream(new FileOutputStream(folder+mtzName));
				ZipOutputStream lockscreenZip = new ZipOutputStream(new FileOutputStream(folder+"lockscreen"));
				
				// Level 0 stores the data without compression in both archives.
				lockscreenZip.setLevel(0);
				mtzZip.setLevel(0);
				
					// Zip all the stuff together
					zipFolder(new File(advancedFolder), lockscreenZip);
					
					// Closed before zipFile reads it, so the inner archive is complete.
					lockscreenZip.close();																						
							
					// A missing wallpaper or preview folder is silently left out.
					if(wantWP)
					{
						File wp = new File(wpFolder);
									
						if(wp.exists() && wp.isDirectory())
						{
							zipFolder(wp, mtzZip);
						}
					}
					
					if(wantPRE)
					{
						File pre = new File(preFolder);
									
						if(pre.exists() && pre.isDirectory())
						{
							zipFolder(pre, mtzZip);
						}
					}
									
					if(wantFont)
					{
						// Get full path to the font-file
						String fontName = getFontName();
						// The font's file path comes from getFontName through JDK internals.
						File oldFont = new File(fontName);
						File fontFolder = new File(folder+"fonts");
						// The copy always gets the fixed name Arial.ttf in the fonts folder.
						File newFont = new File(fontFolder + File.separator + "Arial.ttf");
						
						if(!fontFolder.exists())
						{
							fontFolder.mkdirs();						
						}
						// Create a new font file with default naming (Arial.ttf)
						copyFile(oldFont, newFont);
						
						zipFolder(fontFolder, mtzZip);
					}					
							
					File lockscreen = new File(folder+"lockscreen");
					// zipFile uses the bare file name, so the inner archive sits at the mtz root
					// as lockscreen.
					zipFile(lockscreen, mtzZip);					
					
					// Create a description.xml
					File desc = new File(descFile);
					
					// description.xml lives in the working directory and is created with
					// placeholder values the first time.
					if(!desc.exists())
					{
						createDescFile();
					}
					
					// Lets the user edit the description before it is packed.
					defineDescFile();
									
					zipFile(new File(descFile), mtzZip);					
					
					// Close the streams
					mtzZip.close();
					
					// Delete the 'lockscreen' zip-file
					lockscreen.delete();
			}						
			
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies one file into the archive in 1024-byte chunks, with only its bare name as the entry,
	 * so it lands at the archive root.
	 */
	public void zipFile(File f, ZipOutputStream out)
	{	
		int read = 0;
		byte data[] = new byte[1024];		
		
		try 
		{
			ZipEntry entry = new ZipEntry(f.getName());
			FileInputStream in = new FileInputStream(f);

			out.putNextEntry(entry);
			
			// read returns -1 at end of file; every chunk writes only the bytes read.
			while((read = in.read(data, 0, 1024)) != -1)
			{
				out.write(data, 0, read);
			}
			
			out.closeEntry();
			in.close();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Adds the regular files directly inside a folder; subfolders are skipped, so nothing deeper
	 * is packed.
	 */
	public void zipFolder(File f, ZipOutputStream out)
	{				
		int read = 0;
		byte data[] = new byte[1024];		
		// listFiles returns null for a path that is not a directory.
		File[] advanceFiles = f.listFiles();
		
		try 
		{
			for(int i = 0; i < advanceFiles.length; i++)
			{
				// Only the files of the folder itself are packed
				if(advanceFiles[i].isDirectory())
				{
					continue;
				}
				
				// Entries are named folder/file with the platform separator, for example
				// "wallpaper" plus separator plus the file name; on Windows that separator is a
				// backslash.
				ZipEntry entry = new ZipEntry(f.getName()+File.separator+advanceFiles[i].getName());
				FileInputStream in = new FileInputStream(advanceFiles[i]);
				
				out.putNextEntry(entry);
				
				while((read = in.read(data, 0, 1024)) != -1)
				{
					out.write(data, 0, read);
				}
				
				out.closeEntry();
				in.close();
			}			
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Writes a fresh description.xml with placeholder title and designer, author taken from the
	 * home folder name, and version and uiVersion "1".
	 */
	public void createDescFile()
	{
		Element root = new Element("MIUI-Theme");		
		
		// Elements
		Element title = new Element("title").setText("Title");
		root.addContent(title);
		
		Element designer = new Element("designer").setText("Designer");
		root.addContent(designer);
		
		Element author = new Element("author");
		String home = System.getProperty("user.home");
		// The last path segment of the home folder: "/home/user" gives "user".
		author.setText(home.substring(home.lastIndexOf(File.separator)+1));
		root.addContent(author);
		
		Element version = new Element("version").setText("1");
		root.addContent(version);
		
		Element uiVersion = new Element("uiVersion").setText("1");
		root.addContent(uiVersion);
		
		// Write to file
		Document doc = new Document(root);		
		
		try 
		{
			FileOutputStream out = new FileOutputStream(descFile);
			XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
			outputter.output(doc, out);
			out.close();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		System.out.println("Description file created!");
	}
	
	/**
	 * Loads the five description fields into a dialog and, on OK, writes back only fields whose
	 * text changed.
	 */
	public void defineDescFile()
	{
		String title, designer, author, version, uiVersion;
		// If reading fails, all fields stay empty, so every non-empty entry counts as changed.
		title = designer = author = version = uiVersion = "";
			
		SAXBuilder br = new SAXBuilder();
		try 
		{
			Document doc = br.build(descFile);
			Element root = doc.getRootElement();			
			
			// Each of these elements must exist; getChild returns null for a missing one.
			title = root.getChild("title").getValue();	
			designer = root.getChild("designer").getValue();
			author = root.getChild("author").getValue();	
			version = root.getChild("version").getValue();
			uiVersion = root.getChild("uiVersion").getValue();			
		
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (JDOMException e)
		{
			e.printStackTrace();
		}
		
		JTextField tTitle = new JTextField(title);
		JTextField tDesigner = new JTextField(designer);
		JTextField tAuthor = new JTextField(author);
		JTextField tVersion = new JTextField(version);
		JTextField tuiVersion = new JTextField(uiVersion);
		
		Object[] message = {"Title:", tTitle, "Designer:", tDesigner, "Author:", tAuthor, "Version:", tVersion, "UIVersion:", tuiVersion};
		
		int s = JOptionPane.showConfirmDialog(null, message, "Define description.xml", JOptionPane.OK_CANCEL_OPTION);
		
		// Cancel leaves the file as it was.
		if(s == JOptionPane.OK_OPTION)
		{
			File f = new File(descFile);
			
			// Check if the values are new or the same
			if(!title.equals(tTitle.getText()))
			{
				// Each call rewrites the whole file and also reloads the settings file.
				updateXMLFileEntry("title", tTitle.getText(), f);
			}
			
			if(!designer.equals(tDesigner.getText()))
			{
				updateXMLFileEntry("designer", tDesigner.getText(), f);
			}
			
			if(!author.equals(tAuthor.getText()))
			{
				updateXMLFileEntry("author", tAuthor.getText(), f);
			}
			
			if(!version.equals(tVersion.getText()))
			{
				updateXMLFileEntry("version", tVersion.getText(), f);
			}
			
			if(!uiVersion.equals(tuiVersion.getText()))
			{
				updateXMLFileEntry("uiVersion", tuiVersion.getText(), f);
			}				
		}
	}
	
	/**
	 * Finds the file path of the current font through JDK-internal font classes. It looks up the
	 * Font2D for the font's name and style, then reads the private platName field of PhysicalFont
	 * by reflection. Any reflection failure is printed and null is returned.
	 */
	public String getFontName()
	{
		Font2D f2d = FontManagerFactory.getInstance().findFont2D(font.getFontName(), font.getStyle(), FontManager.LOGICAL_FALLBACK).handle.font2D;		

		String fontPath = null;
		
		try 
		{
			// setAccessible lifts the private access check for this read; it is set back to false
			// afterwards.
			Field platName = PhysicalFont.class.getDeclaredField( "platName" );
			platName.setAccessible( true );
			fontPath = ( String ) platName.get( f2d );
			platName.setAccessible( false );
		} 
		catch (SecurityException e)
		{			
			e.printStackTrace();
		} 
		catch (NoSuchFieldException e) 
		{			
			e.printStackTrace();
		} 
		catch (IllegalArgumentException e) 
		{			
			e.printStackTrace();
		}
		catch (IllegalAccessException e) 
		{			
			e.printStackTrace();
		}

		return fontPath;
	}
	
	/**
	 * Each change event flips the matching flag. Because the boxes are seeded from these flags, a
	 * flip keeps each flag equal to its box, even if the dialog is then cancelled.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) 
	{
		Object item = e.getItemSelectable();
		
		// Set the boolean of the selected checkbox
		if(item == cbWP)
		{
			wantWP = !wantWP;
		}
		else if(item == cbPRE)
		{
			wantPRE = !wantPRE;
		}
		else if(item == cbFont)
		{
			wantFont = !wantFont;
		}
	}
		
	/**
	 * Writes the settings file with defaults: 480 by 800, the user's home as path, and Serif as
	 * font.
	 */
	public void createConfigFile()
	{
		Element root = new Element("settings");	
		
		Element width = new Element("width").setText("480");
		root.addContent(width);			
		
		Element height = new Element("height").setText("800");
		root.addContent(height);
		
		Element path = new Element("path").setText(System.getProperty("user.home"));
		root.addContent(path);
		
		Element font = new Element("font").setText("Serif");
		root.addContent(font);
		
		// Write to file
		Document doc = new Document(root);		
		
		try 
		{
			// Written to the relative settings file in the working directory.
			FileOutputStream out = new FileOutputStream(configFile);
			XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
			outputter.output(doc, out);
			out.close();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads width, height, path and font from the settings file into presets, advancedFolder and
	 * font. A read or parse failure is only printed and leaves the fields as they were.
	 */
	public void getConfigFileContent()
	{
		SAXBuilder br = new SAXBuilder();
		try 
		{
			Document doc = br.build(configFile);
			Element root = doc.getRootElement();
			
			// Set the path, width and height from the config file
			presets.put("screen_width", Long.parseLong(root.getChild("width").getValue()));
			presets.put("screen_height", Long.parseLong(root.getChild("height").getValue()));
			advancedFolder = root.getChild("path").getValue();
			// The stored name is applied as a plain 12-point font, whatever size was chosen
			// before.
			font = new Font(root.getChild("font").getValue(), Font.PLAIN, 12);
		} 
		catch (JDOMException e1) 
		{			
			e1.printStackTrace();
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
		}
	}
	
	/**
	 * Rewrites one child element of the root in any of the XML files and saves the whole document
	 * again. The element must exist under that name. The settings file is then reloaded, whichever
	 * file was changed.
	 */
	public void updateXMLFileEntry(String name, String value, File f)
	{
		SAXBuilder br = new SAXBuilder();
		try 
		{
			Document doc = br.build(f);
			Element root = doc.getRootElement();			
			
			// Only the first child with this name is changed.
			root.getChild(name).setText(value);
			
			// Opening the stream truncates the file before the new document is written.
			FileOutputStream out = new FileOutputStream(f);
			XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
			outputter.output(doc, out);
			out.close();
		} 
		catch (JDOMException e1) 
		{			
			e1.printStackTrace();
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
		}
		
		// Finally update the global variables for the arParser
		getConfigFileContent();
	}
	
	/**
	 * Copies a whole file channel to channel; an existing target is truncated first.
	 */
	public void copyFile(File in, File out)
	{
        try 
        {
			FileChannel inChannel = new FileInputStream(in).getChannel();
			FileChannel outChannel = new FileOutputStream(out).getChannel();
			
			// Copies from position 0 for the source's full size.
			inChannel.transferTo(0, inChannel.size(), outChannel);
			inChannel.close();
			outChannel.close();
		} 
        catch (IOException e) {
			e.printStackTrace();
		}  
    }
	
	/**
	 * Builds the expression parser over the shared variable maps.
	 */
	public void setFuncEvaluator()
	{
		// The evaluator gets the same map and list objects that the parse methods fill, not new
		// ones.
		FuncEvaluator fE = new FuncEvaluator(cpbVars, mapVariables, alItems, presets);		
		// The operator groups are passed in this order.
		arParser = new ArithParser(fE, new String [] {"@#", "*/%", "+-", ","});
	}
	
	/**
	 * Returns a label in 10-point Monospaced at fixed bounds; the component name is set only when
	 * a name is given.
	 */
	public JLabel createLabel(String name, String text, int x, int y, int w, int h)
	{
		JLabel label = new JLabel();
		label.setFont(new Font("Monospaced", Font.PLAIN, 10));
		
		if(name != "")
		{
			label.setName(name);
		}
		
		label.setText(text);
		label.setBounds(x, y, w, h);
		
		return label;
	}
	
	/**
	 * Returns a named text field at fixed bounds.
	 */
	public JTextField createText(String name, int x, int y, int w, int h)
	{		
		JTextField field = new JTextField();		
		field.setName(name);		
		field.setBounds(x, y, w, h);
		
		return field;
	}
	
	/**
	 * Panel for one config.xml entry, which also holds that entry's state for the dialogs: id,
	 * default, check state, radio buttons and the text-to-value map.
	 */
	public class Group extends JPanel
	{
		/**
		 * Radio text to Item value, used when a choice is confirmed.
		 */
		Map <String, String> values = new HashMap<String, String>();
		/**
		 * Holds the radio buttons so that only one is selected at a time.
		 */
		ButtonGroup buttons;
		String id = null;
		/**
		 * The default text, replaced by each confirmed text input.
		 */
		String def;
		/**
		 * Current check-box state, flipped as the dialog's box changes.
		 */
		boolean checked = false;
		
		public Group()
		{					
			this.buttons = new ButtonGroup();
			this.def = null;
		}		
	}
	
	/**
	 * The DocumentSizeFilter is needed to make sure, a TextField has a size limitation
	 */
	public class DocumentSizeFilter extends DocumentFilter 
	{
		/**
		 * Only replace is overridden; removals are not filtered, so deleting text always works.
		 */
		private final int maxCharacters;
		private final String pattern;

	    public DocumentSizeFilter(int maxChars, String pattern) 
	    {
	        maxCharacters = maxChars;
	        this.pattern = pattern;
	    }

	    @Override
	    public void replace(FilterBypass fb, int offs, int length, String str, AttributeSet a) throws BadLocationException 
	    {
	        // The inserted text must match the pattern as a whole and the resulting length must
	        // stay within the limit. With a 32-character limit and 31 characters present, one more
	        // digit is accepted, while a letter or a 33rd character is refused with a beep.
	        if (str.matches(pattern) && fb.getDocument().getLength() + str.length() - length <= maxCharacters)
	        {
	            super.replace(fb, offs, length, str, a);
	        } 
	        else 
	        {
	            Toolkit.getDefaultToolkit().beep();
	        }
	    }
	}
	
	/**
	 * A label that rotates its painting by a given angle in degrees about a point in its own
	 * coordinates, with optional anti-aliasing. Drawing that turns past the label's bounds is cut
	 * off by the component's clip.
	 */
	private class JRotatedLabel extends JLabel
	{		
		/**
		 * The rotation point defaults to the top-left corner (0, 0).
		 */
		private double rotationPointX = 0;
		private double rotationPointY = 0;
		private double angle = 0;
		private boolean AA = false;
		
		// Propagate Constructors
		public JRotatedLabel(String text) 
		{
			super(text);
		}
		
		public JRotatedLabel(ImageIcon icon)
		{
			super(icon);
		}
		
		public JRotatedLabel() 
		{
			super();
		}
		
		@Override
		protected void paintComponent(Graphics g) 
		{
			Graphics2D g2d = (Graphics2D) g;			
			// The rotation is applied to the Graphics before the label paints, so the icon and
			// text are both turned.
			g2d.rotate(Math.toRadians(angle), rotationPointX, rotationPointY);
			
			// Enable AntiAliasing if requested - disabled by default
			if(AA)
			{
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			}
			
			// The superclass paints its content with the rotated Graphics.
			super.paintComponent(g);
		}

		public void setAngle(double angle) 
		{
			this.angle = angle;
		}

		public void setRotationLocation(double x, double y) 
		{
			this.rotationPointX = x;
			this.rotationPointY = y;
		}
		
		public void setAA(boolean AA)
		{
			this.AA = AA;
		}
	}
	
	/**
	 * A button whose whole painting is blended at alpha; alpha 0 makes it invisible but still
	 * clickable.
	 */
	class TransparentButton extends JButton
	{		
		/**
		 * 0 is fully transparent and 1 opaque; toggleVisibility switches between 0 and 0.5.
		 */
		public float alpha;		
		
	    public TransparentButton(String text)
	    {
	        super(text);
	        setOpaque(false);    
	        alpha = 0;
	    }

	    public TransparentButton() 
	    {	    	
	        setOpaque(false);
	        alpha = 0;
	    }

	    @Override
	    public void paint(Graphics g) 
	    {
	        // A copy of the Graphics keeps the composite from leaking to later painting; it is
	        // disposed after use.
	        Graphics2D g2 = (Graphics2D) g.create();
	        g2.setComposite(
	                AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
	                alpha));
	        super.paint(g2);
	        g2.dispose();
	    }
	    
	    public void toggleVisibility()
	    {
	    	// Switches between invisible and half visible and repaints.
	    	alpha = alpha == 0 ? 0.5f : 0;
	    	repaint();
	    }
	}
	
	/**
	 * A layered pane holding a normal and a pressed label.
	 */
	public class MCButton extends JLayeredPane
	{
		public JLabel normal = new JLabel();
		public JLabel pressed = new JLabel();
	}
}
