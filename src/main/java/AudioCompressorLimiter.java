/*
 * Builds a Swing window that sets the compressor and limiter values held in the shared static
 * DSPAudio instance and starts or stops its processing thread. main first fills the input and
 * output mixer lists from the system mixers, then builds the frame around controls that exist as
 * static fields from class load. Slider moves reach stateChanged, which scales each integer slider
 * value into a DSP1 field and echoes it in a read-only text field. The button, bypass box and menu
 * items reach actionPerformed and itemStateChanged. SaveFile writes two mixer indices and eight
 * DSP values, one per line, and LoadFile reads them back in the same order.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

public class AudioCompressorLimiter extends JFrame implements WindowListener, ActionListener, ItemListener, ChangeListener
{
  
	  /**
	   * Index into aInfos of the chosen mixer; GetMixer sets both to the first listed capable
	   * mixer, or leaves 0 when none qualifies.
	   */
	  public static int inputMixerNumber = 0;
	  public static int outputMixerNumber = 0;
  
	  /**
	   * Mixer list taken once at class load; the mapping arrays translate a combo-box position
	   * into a position in this array, and are sized from it so one list can hold every mixer.
	   */
	  public static Mixer.Info[] aInfos = AudioSystem.getMixerInfo();  
	  public static int[] inputMixerMapping = new int[aInfos.length + 1];  
	  public static int[] outputMixerMapping = new int[aInfos.length + 1];   
	  
	  public static java.awt.Color col;
	  public static File configFile;
  
  
	  /**
	   * Shared processing state: the handlers below write its public fields, and PlayAudio runs it
	   * on a new thread.
	   */
	  public static DSPAudio DSP1 = new DSPAudio();
	  /**
	   * Gain-reduction bars; CreateComponents sizes them to fit the 10 to 210 pixel scale that
	   * CompressionIndicator draws.
	   */
	  public static CompressionIndicator CompressorLevelMeter1 = new CompressionIndicator();
	  public static CompressionIndicator LimiterLevelMeter1 = new CompressionIndicator();
	  public static LevelMeter LevelMeter1 = new LevelMeter();
  
  // create Components in Menu
  public static JMenuBar menuBar = new JMenuBar();
  public static JMenuItem menuItemLoad= new JMenuItem("Load");
  public static JMenuItem menuItemSave= new JMenuItem("Save");
  public static JMenuItem menuItemExit= new JMenuItem("Exit");
  public static JMenuItem menuItemAbout= new JMenuItem("Online Info - http://www.compressor-app.example");
  
	  public static JTextArea statusTXTArea = new JTextArea( 1,63);
	  public static JButton startBUTTON = new JButton("Activate");
	  public static JCheckBox bypassCBOX = new JCheckBox( "Bypass", false);
  
	  /**
	   * Sliders hold integer steps that stateChanged scales: ratio in tenths (10..100 gives 1.0:1
	   * to 10.0:1), attack in tenths of a millisecond, compressor release in tenths of a second,
	   * limiter threshold in tenths of a dB, limiter release in hundredths of a second.
	   */
	  public static JSlider sliderCompressorInputGain = new JSlider( JSlider.HORIZONTAL, -20, 20, 0 );
	  public static JSlider sliderCompressorThreshold = new JSlider( JSlider.HORIZONTAL,-60, 0, 0 );
	  public static JSlider sliderCompressorRatio = new JSlider( JSlider.HORIZONTAL, 10, 100, 20 );
	  public static JSlider sliderCompressorAttack = new JSlider( JSlider.HORIZONTAL, 0, 300, 100 );
	  public static JSlider sliderCompressorRelease = new JSlider( JSlider.HORIZONTAL, 0, 20, 6 );
	  public static JSlider sliderCompressorGain = new JSlider( JSlider.HORIZONTAL, 0, 30, 0 );
	  public static JSlider sliderLimiterThreshold = new JSlider( JSlider.HORIZONTAL, -100, 0, -1 );
	  public static JSlider sliderLimiterRelease = new JSlider( JSlider.HORIZONTAL, 0, 100, 10 );
  
	  /**
	   * Start texts equal the slider defaults after scaling: 20/10 = 2, 100/10 = 10.0, 6/10 = 0.6,
	   * -1/10 = -0.1, 10/100 = 0.1.
	   */
	  public static JTextField fieldCompressorRatio = new JTextField("2",2);
	  public static JTextField fieldCompressorAttack = new JTextField("10.0",3);
	  public static JTextField fieldCompressorRelease = new JTextField("0.6",3);
	  public static JTextField fieldLimiterThreshold = new JTextField("-0.1",3);
	  public static JTextField fieldLimiterRelease = new JTextField("0.1",3);
  
  // fileChooser for load/save config files
	  public static JFileChooser fileCHOOSER = new JFileChooser();
  
  // create Menu for input/output mixer selection
	  public static JComboBox inputMixer = new JComboBox();
	  public static JComboBox outputMixer = new JComboBox();
	  
//-------------------------------------------------------------------------------------------// 

  public Component CreateComponents(){

    // create Menu
    JMenu fileMenu = new JMenu("File");
    JMenu infoMenu = new JMenu("Info");

  // add Components in Menu 
    menuBar.add(fileMenu);
    menuBar.add(infoMenu); 
	  
	  fileMenu.add(menuItemLoad);
	  fileMenu.add(menuItemSave);
   fileMenu.add(menuItemExit);

   menuItemLoad.addActionListener(this);
   menuItemSave.addActionListener(this);
   menuItemExit.addActionListener(this);

   infoMenu.add(menuItemAbout);
   menuItemAbout.addActionListener(this);
  
    // create Paneles
   	JPanel mainPanel = new JPanel();
   	// PAGE_AXIS stacks the rows top to bottom in the order added below, with separators marking
   	// off the header, compressor, limiter and level sections.
   	mainPanel.setLayout(new BoxLayout( mainPanel, BoxLayout.PAGE_AXIS ) );
    JPanel statusPanel = new JPanel();
    JPanel buttonPanel = new JPanel();
    JPanel mixerPanel = new JPanel();
    JPanel inputGainPanel = new JPanel();
  	JPanel thresholdPanel = new JPanel();
	  JPanel attackPanel = new JPanel();
    JPanel compressorGainPanel = new JPanel();
    JPanel limiterThresholdPanel = new JPanel();
	  JPanel limiterReleasePanel = new JPanel();
    JPanel limiterGainPanel = new JPanel();
    JPanel levelPanel = new JPanel();

    // add Panels
    mainPanel.add(statusPanel);
    mainPanel.add(buttonPanel);
	  mainPanel.add(mixerPanel);
	  mainPanel.add(new JSeparator(JSeparator.HORIZONTAL));
    mainPanel.add(inputGainPanel);
    mainPanel.add(thresholdPanel);
    mainPanel.add(attackPanel);
    mainPanel.add(compressorGainPanel);
    mainPanel.add(new JSeparator(JSeparator.HORIZONTAL));
    mainPanel.add(limiterThresholdPanel);
	  mainPanel.add(limiterReleasePanel);
	  mainPanel.add(limiterGainPanel);
	  mainPanel.add(new JSeparator(JSeparator.HORIZONTAL));
    mainPanel.add(levelPanel);
  
  	// Read-only status line whose text the handlers and the load and save methods overwrite.
  	statusTXTArea.setEditable( false );
  	statusTXTArea.setForeground(java.awt.Color.black);
  	statusTXTArea.setBackground(java.awt.Color.decode("#DDDDDD"));
  	statusTXTArea.setText("Please select the input- and output-mixer");
    statusPanel.add(statusTXTArea);
  
    startBUTTON.setForeground(java.awt.Color.black);
    buttonPanel.add(startBUTTON);
    buttonPanel.add(bypassCBOX);

    // The bypass box is routed to itemStateChanged and the start button to actionPerformed.
    bypassCBOX.addItemListener(this);
  	startBUTTON.addActionListener(this);
    startBUTTON.setEnabled( true );

    
    JLabel inputLABEL = new JLabel("Input: " );
    JLabel outputLABEL = new JLabel("  Output: " );
	  mixerPanel.add(inputLABEL); 
	  mixerPanel.add(inputMixer);
	  mixerPanel.add(outputLABEL);
	  mixerPanel.add(outputMixer); 
    
    JLabel inputGainLABEL = new JLabel("Compressor Input Gain [dB]:" );
	  // This listener is added here and again below, so each move reaches stateChanged twice; the
	  // handler only assigns values, so the repeat yields the same state.
	  sliderCompressorInputGain.addChangeListener(this);
    sliderCompressorInputGain.setName( "Compressor Input Gain" );
    sliderCompressorInputGain.setMajorTickSpacing( 10 );
    sliderCompressorInputGain.setMinorTickSpacing( 2 );
    sliderCompressorInputGain.setPaintTicks( true );
    sliderCompressorInputGain.setPaintLabels( true );
    sliderCompressorInputGain.addChangeListener(this);
    inputGainPanel.add(inputGainLABEL); 
	  inputGainPanel.add(sliderCompressorInputGain);
    
    JLabel thresholdLABEL = new JLabel("Threshold [dB]:" );
    sliderCompressorThreshold.addChangeListener(this);
    sliderCompressorThreshold.setName( "Compressor Threshold" );
    sliderCompressorThreshold.setMajorTickSpacing( 10 );
    sliderCompressorThreshold.setMinorTickSpacing( 2 );
    sliderCompressorThreshold.setPaintTicks( true );
    sliderCompressorThreshold.setPaintLabels( true );
    sliderCompressorThreshold.addChangeListener(this);
	  thresholdPanel.add(thresholdLABEL); 
    thresholdPanel.add(sliderCompressorThreshold);

    JLabel ratioLABEL = new JLabel("    Ratio:" );
    JLabel ratio2LABEL = new JLabel(":1" );
    sliderCompressorRatio.addChangeListener(this);
    sliderCompressorRatio.setName( "Compressor Ratio" );
    sliderCompressorRatio.setMajorTickSpacing( 10 );
    sliderCompressorRatio.setMinorTickSpacing( 5 );
    sliderCompressorRatio.setPaintTicks( true );
    sliderCompressorRatio.setPaintLabels( false );
    sliderCompressorRatio.addChangeListener(this);
    thresholdPanel.add(ratioLABEL);
	  thresholdPanel.add(fieldCompressorRatio);
	  // Display only; stateChanged writes the scaled slider value here.
	  fieldCompressorRatio.setEditable(false);
	  thresholdPanel.add(ratio2LABEL); 
    thresholdPanel.add(sliderCompressorRatio);

	  JLabel attackLABEL = new JLabel("Attack [ms]:" );
	  sliderCompressorAttack.setName( "Compressor Attack" );
	  sliderCompressorAttack.setMajorTickSpacing( 50 );
	  sliderCompressorAttack.setMinorTickSpacing( 10 );
	  sliderCompressorAttack.setPaintTicks( true );
    sliderCompressorAttack.setPaintLabels( false );
    sliderCompressorAttack.addChangeListener(this);
    attackPanel.add(attackLABEL);
    attackPanel.add(fieldCompressorAttack);
    fieldCompressorAttack.setEditable(false);
    attackPanel.add(sliderCompressorAttack);

    JLabel releaseLABEL = new JLabel("    Release [s]:" );
    sliderCompressorRelease.setName( "Compressor Release" );
    sliderCompressorRelease.setMajorTickSpacing( 5 );
    sliderCompressorRelease.setMinorTickSpacing( 1 );
    sliderCompressorRelease.setPaintTicks( true );
    sliderCompressorRelease.setPaintLabels( false );
    // Snapping with a minor spacing of 1 keeps the release on whole steps, that is multiples of
    // 0.1 s after scaling.
    sliderCompressorRelease.setSnapToTicks(true);
    sliderCompressorRelease.addChangeListener(this);
    attackPanel.add(releaseLABEL);
    attackPanel.add(fieldCompressorRelease);
    fieldCompressorRelease.setEditable(false);
    attackPanel.add(sliderCompressorRelease);

    JLabel gainReductionLABEL = new JLabel("Gain Reduction [dB]:" );
    // 215 pixels covers the indicator's scale, which runs from x = 10 for -20 dB to x = 210 for 0
    // dB.
    CompressorLevelMeter1.setPreferredSize(new Dimension(215,40));
    compressorGainPanel.add(gainReductionLABEL);
    compressorGainPanel.add(CompressorLevelMeter1);

    JLabel makeUpGainLABEL = new JLabel("    Make Up Gain [dB]:" );
    sliderCompressorGain.addChangeListener(this);
    sliderCompressorGain.setName( "Compressor Make Up Gain" );
    sliderCompressorGain.setMajorTickSpacing( 5 );
    sliderCompressorGain.setMinorTickSpacing( 1 );
    sliderCompressorGain.setPaintTicks( true );
    sliderCompressorGain.setPaintLabels( true );
    sliderCompressorGain.addChangeListener(this);
    compressorGainPanel.add(makeUpGainLABEL); 
    compressorGainPanel.add(sliderCompressorGain);

    JLabel limiterThresholdLABEL = new JLabel("Limiter Threshold [dB]:" );
	  sliderLimiterThreshold.addChangeListener(this);
	  sliderLimiterThreshold.setName( "Limiter Threshold" );
	  sliderLimiterThreshold.setMajorTickSpacing( 50 );
	  sliderLimiterThreshold.setMinorTickSpacing( 10 );
    sliderLimiterThreshold.setPaintTicks( true );
    sliderLimiterThreshold.setPaintLabels( false );
    sliderLimiterThreshold.addChangeListener(this);
    limiterThresholdPanel.add(limiterThresholdLABEL);
    limiterThresholdPanel.add(fieldLimiterThreshold);
    fieldLimiterThreshold.setEditable(false);
    limiterThresholdPanel.add(sliderLimiterThreshold);

    JLabel limiterReleaseLABEL = new JLabel("Limiter Release [s]:" );
    sliderLimiterRelease.addChangeListener(this);
    sliderLimiterRelease.setName( "Limiter Release" );
    sliderLimiterRelease.setMajorTickSpacing( 50 );
    sliderLimiterRelease.setMinorTickSpacing( 10 );
    sliderLimiterRelease.setPaintTicks( true );
    sliderLimiterRelease.setPaintLabels( false );
	  sliderLimiterRelease.addChangeListener(this);
	  limiterReleasePanel.add(limiterReleaseLABEL);
	  limiterReleasePanel.add(fieldLimiterRelease);
	  fieldLimiterRelease.setEditable(false);
    limiterReleasePanel.add(sliderLimiterRelease);

    JLabel limiterGainReductionLABEL = new JLabel("Limiter Gain Reduction [dB]:" );
    LimiterLevelMeter1.setPreferredSize(new Dimension(215,40));
    limiterGainPanel.add(limiterGainReductionLABEL);
    limiterGainPanel.add(LimiterLevelMeter1);

	  JLabel levelMeterLABEL = new JLabel("Level [-dB]:" );
	  LevelMeter1.setPreferredSize(new Dimension(415,55));
	  levelPanel.add(levelMeterLABEL);
	  levelPanel.add(LevelMeter1);
    
    // The caller adds this panel to the centre of its frame.
    return mainPanel;
  } 
  
//-------------------------------------------------------------------------------------------//
 
  private static void CreateGUI()	
  {
    // Shows a new JFrame; the AudioCompressorLimiter created below only supplies the listeners and
    // the component tree, and is itself never made visible. Closing this frame ends the program.
    JFrame frame = new JFrame( "Audio Compressor & Limiter v0.6 - (c) Jane Doe (www.compressor-app.example)");
    frame.setSize( 800, 640 );
	frame.setDefaultCloseOperation(EXIT_ON_CLOSE);
    AudioCompressorLimiter app = new AudioCompressorLimiter();
    Component contents = app.CreateComponents();
    frame.getContentPane().add( contents, BorderLayout.CENTER );
    frame.setJMenuBar(menuBar);
    frame.setVisible(true);

    // Directories are accepted so the user can navigate; files pass when the name ends in .cfg in
    // any letter case.
    FileFilter ff = new FileFilter(){
	    public boolean accept(File f){
	        return	f.getName().toLowerCase().endsWith(".cfg") || f.isDirectory();
	     }
	
	     public String getDescription() {
	        return "Config-Files (*.cfg)";
	     }
    };
    // Single selection, so getSelectedFile yields the one chosen file.
    fileCHOOSER.setFileFilter(ff);
    fileCHOOSER.setMultiSelectionEnabled(false);  
  }
    
//-------------------------------------------------------------------------------------------//
  
    public static void PlayAudio(int state){
      
    	// State 0 clears DSP1.flag and state 1 sets it and starts a fresh thread on DSP1 on each
    	// call; any other value does nothing. The button label changes with the flag because
    	// actionPerformed reads the label to pick the direction.
    	if(state == 0){ 
        startBUTTON.setText("Activate");
        DSP1.flag = 0;
      }
      else if(state == 1){
        System.out.println("Play");
        startBUTTON.setText("Deactivate");
        // The flag is set before start, so the new thread sees 1 from its first step.
        DSP1.flag = 1;
        new Thread(DSP1).start(); // DSP-Thread starten
      }
  }

//-------------------------------------------------------------------------------------------//
  
  public void actionPerformed(ActionEvent e){
      
      // The button label serves as the on/off state: "Activate" starts processing and "Deactivate"
      // stops it, so these strings must stay identical to those set in PlayAudio.
      if(e.getSource()==startBUTTON){ 
	        if("Activate".equals(startBUTTON.getText()))	
	        	PlayAudio(1);
	        else if("Deactivate".equals(startBUTTON.getText()))	
	        	PlayAudio(0);
      }
      // Each source is tested in turn; an event matches at most one branch.
      if(e.getSource() == menuItemLoad){
      	LoadFile();
      }
      if(e.getSource() == menuItemSave){
    	  SaveFile();
      }
      if(e.getSource() == menuItemExit){
	      dispose(); System.exit(0);
	  }
      if(e.getSource() == menuItemAbout){
        try {
      		// Asks the Windows command shell to open the info page in the default browser; where
      		// cmd.exe is absent, exec throws and the stack trace is printed.
      		Runtime.getRuntime().exec("cmd.exe /c start http://www.compressor-app.example");
      	} catch (Exception ee) {
      		ee.printStackTrace();
      	}
	  }
  }
  
//-------------------------------------------------------------------------------------------//

   public void windowClosing(WindowEvent e) {
       // Releases this frame and stops the JVM.
       dispose(); System.exit(0);
   }

   public void windowOpened(WindowEvent e) { }

   public void windowActivated(WindowEvent e) { }

   public void windowIconified(WindowEvent e) { }

   public void windowDeiconified(WindowEvent e) { }

   public void windowDeactivated(WindowEvent e) { }

   public void windowClosed(WindowEvent e) { }
  
//-------------------------------------------------------------------------------------------//

  public void itemStateChanged(ItemEvent e){
		
  	// Checking the box sets DSP1.bypass to 1 and clearing it sets 0, each reported in the status
  	// line.
  	if (e.getSource() == bypassCBOX)
    {
      	if (e.getStateChange() == ItemEvent.SELECTED) 
      	{
      		statusTXTArea.setText("Bypass Active");
      		DSP1.bypass = 1;
      	}
      	
      	if (e.getStateChange() == ItemEvent.DESELECTED) 
      	{
      		statusTXTArea.setText("Bypass Inactive");
      		DSP1.bypass = 0;
      	}
    }
  }

//-------------------------------------------------------------------------------------------//
  
  public void stateChanged(ChangeEvent e){
		
			// Each slider maps to exactly one DSP1 field; input gain, threshold and make-up gain
			// are taken in whole dB unscaled.
			if (e.getSource() == sliderCompressorInputGain)
			{
				DSP1.compressorInputGain = sliderCompressorInputGain.getValue();
			}
		
			if (e.getSource() == sliderCompressorThreshold)
			{
				DSP1.compressorThreshold = sliderCompressorThreshold.getValue();
			}
		
			if (e.getSource() == sliderCompressorRatio)
			{
				// Tenths to ratio, e.g. slider 25 gives 2.5:1.
				DSP1.compressorRatio = (double) sliderCompressorRatio.getValue()/10;
				fieldCompressorRatio.setText(String.valueOf(((double) sliderCompressorRatio.getValue())/10));
			}
		
			if (e.getSource() == sliderCompressorAttack)
			{ 		
				// Two scales: the DSP value is in seconds and the field in milliseconds, e.g.
				// slider 100 gives 0.01 in DSP1 and shows 10.0.
				DSP1.compressorAttack = (double) sliderCompressorAttack.getValue() / 10000; 		
				fieldCompressorAttack.setText(String.valueOf(((double) sliderCompressorAttack.getValue()) / 10 ));
			}
		
			if (e.getSource() == sliderCompressorRelease)
			{
				// Tenths of a second, e.g. 6 gives 0.6 s.
				DSP1.compressorRelease = (double) sliderCompressorRelease.getValue() / 10;
				fieldCompressorRelease.setText(String.valueOf(((double) sliderCompressorRelease.getValue()) / 10));	
			}
		
			if (e.getSource() == sliderCompressorGain)
			{
				DSP1.compressorGain = sliderCompressorGain.getValue();		
			}
			
		
			if (e.getSource() == sliderLimiterThreshold)
			{
				// Tenths of a dB, e.g. -1 gives -0.1 dB.
				DSP1.limiterThreshold = (double) sliderLimiterThreshold.getValue()/10;		
				fieldLimiterThreshold.setText(String.valueOf(((double) sliderLimiterThreshold.getValue()) / 10 ));
			}
		
			if (e.getSource() == sliderLimiterRelease)
			{
				// Hundredths of a second, e.g. 10 gives 0.1 s.
				DSP1.limiterRelease = (double) sliderLimiterRelease.getValue()/100;		
				fieldLimiterRelease.setText(String.valueOf(((double) sliderLimiterRelease.getValue())/100));
				
			}

  }
		
//-------------------------------------------------------------------------------------------// 
  
	  public static void GetMixer(){
      // TargetDataLine marks a capture mixer and SourceDataLine a playback mixer; one mixer can
      // qualify for both lists.
      Line.Info inputlineInfo = new Line.Info(TargetDataLine.class);
      Line.Info outputlineInfo = new Line.Info(SourceDataLine.class);
      Mixer mixer = null;
	  int i=0;
	  int j=0;

	  for( int m = 0; m < aInfos.length; m++ )
	  {
		  mixer = AudioSystem.getMixer( aInfos[m] );
       
		  if(mixer.isLineSupported(inputlineInfo) )
    	  {
			  inputMixer.addItem( aInfos[m].getName());
			  // i and j count entries per list, so the mapping stays aligned with combo positions.
			  // E.g. with mixers [A playback, B both], the input list is [B] with mapping [1] and
			  // the output list is [A, B] with mapping [0, 1].
			  inputMixerMapping[i] = m;
			  i++;
		   }

		 if(mixer.isLineSupported(outputlineInfo) )
		   {
			  outputMixer.addItem( aInfos[m].getName());
			  outputMixerMapping[j] = m;
      		  j++;
		   }
	  }
	  
	  // Picks the first listed mixer; with no qualifying mixer, the zero-initialised mapping gives
	  // 0.
	  inputMixerNumber = inputMixerMapping[0];
	  outputMixerNumber = outputMixerMapping[0];
  }
   
//-------------------------------------------------------------------------------------------// 
  
	 public void SaveFile() {

		// Any result other than cancel goes on to write.
		int returnVal = fileCHOOSER.showSaveDialog(this);

		if (returnVal != JFileChooser.CANCEL_OPTION) {
			configFile = fileCHOOSER.getSelectedFile();

			try {
				// The suffix is appended unless the chosen name already ends with it, in any letter case.
				FileWriter writer = new FileWriter(configFile.getName().toLowerCase().endsWith(".cfg") ? configFile : new File(configFile + ".cfg"));
				// Line order is the file format that LoadFile reads back: input index, output
				// index, then input gain, threshold, ratio, attack, release, make-up gain, limiter
				// threshold, limiter release.
				writer.write(inputMixer.getSelectedIndex() + "\n");
				writer.write(outputMixer.getSelectedIndex() + "\n");
				writer.write(DSP1.compressorInputGain + "\n");
				writer.write(DSP1.compressorThreshold + "\n");
				writer.write(DSP1.compressorRatio + "\n");
				writer.write(DSP1.compressorAttack + "\n");
				writer.write(DSP1.compressorRelease + "\n");
				writer.write(DSP1.compressorGain + "\n");
				writer.write(DSP1.limiterThreshold + "\n");
				writer.write(DSP1.limiterRelease + "\n");
				writer.close();
				statusTXTArea.setText("Configuration saved");
			} catch (IOException ex) {
				statusTXTArea.setText("Unable to save the Configuration!");
			}
		}

	}
  
//-------------------------------------------------------------------------------------------// 
  
	  public void LoadFile(){
 	 
 	 	  // Cancel leaves the settings untouched.
 	 	  int returnVal = fileCHOOSER.showOpenDialog(this);
		  if(returnVal != JFileChooser.CANCEL_OPTION)
		  {
		   		configFile = fileCHOOSER.getSelectedFile();
		  }
		  else
		  {
		   		return;
		  }
 	 	 	  
 	 	  // try-with-resources closes the reader at the end, also when a line fails.
 	 	  try(FileReader reader = new FileReader(configFile)){
		         BufferedReader br=new BufferedReader(reader);

		         // A non-numeric or missing line throws NumberFormatException, an out-of-range
		         // index throws IllegalArgumentException, and a missing line passed to
		         // Double.valueOf throws NullPointerException; the catch below covers all three.
		         inputMixer.setSelectedIndex(Integer.valueOf(br.readLine()));
		         outputMixer.setSelectedIndex(Integer.valueOf(br.readLine()));
		         DSP1.compressorInputGain = Double.valueOf(br.readLine());
		         // setValue clamps to the slider range and, when the value changes, fires
		         // stateChanged, which rewrites the DSP field from the slider. E.g. a stored gain
		         // of 30 ends as 20, and a ratio of 2.55 becomes slider 25 and so 2.5.
		         sliderCompressorInputGain.setValue((int) DSP1.compressorInputGain);
		         DSP1.compressorThreshold = Double.valueOf(br.readLine());
		         sliderCompressorThreshold.setValue((int) DSP1.compressorThreshold);
		         DSP1.compressorRatio = Double.valueOf(br.readLine());
  			     // Truncated, not rounded.
  			     sliderCompressorRatio.setValue((int) (DSP1.compressorRatio * 10));
		         DSP1.compressorAttack = Double.valueOf(br.readLine());
  			     // Rounded, since a product such as 0.0029 * 10000 falls just below its whole step.
  			     sliderCompressorAttack.setValue((int) Math.round(DSP1.compressorAttack * 10000));
  			     DSP1.compressorRelease = Double.valueOf(br.readLine());
                 sliderCompressorRelease.setValue((int) (DSP1.compressorRelease * 10));
                 DSP1.compressorGain = Double.valueOf(br.readLine());
                 sliderCompressorGain.setValue((int) (DSP1.compressorGain));
                 DSP1.limiterThreshold = Double.valueOf(br.readLine());
  			     sliderLimiterThreshold.setValue((int) (DSP1.limiterThreshold * 10));
  			     DSP1.limiterRelease = Double.valueOf(br.readLine());
                 // Rounded like the attack value so that hundredths map back to their own slider
                 // step.
                 sliderLimiterRelease.setValue((int) Math.round(DSP1.limiterRelease * 100));
				 statusTXTArea.setText("Configuration loaded");				 
		    }
		    // A short or malformed file ends the load here, with the lines before it applied.
		    catch(IOException | IllegalArgumentException | NullPointerException ex){
				statusTXTArea.setText("Unable to load the Configuration!");
		    }	  
	  }
		
//-------------------------------------------------------------------------------------------// 
  
    public static void main( String args[] ) 
    {	
          // Mixers are listed first so both combo boxes are already filled when the window
          // appears.
          GetMixer();   // get mixer information
  	   CreateGUI();
    }
}
