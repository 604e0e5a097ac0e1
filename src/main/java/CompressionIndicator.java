/*
 * Draws a horizontal gain-reduction bar over a dB scale from -20 to 0. gainReduction is a linear
 * factor set from outside. gainPeak holds the bar length in pixels and drops 2 per repaint until a
 * larger reading arrives. run only requests a repaint, with ready held at 0 during the request.
 */
import java.awt.Graphics;
import java.awt.Graphics2D;

public class CompressionIndicator extends javax.swing.JComponent implements Runnable {

	     public int ready = 1;
	     public double gainReduction = 0.01;
	     public double gainPeak = 0;
	
	    //---------------------------------------------------------------------------------------------------
		    public void paintComponent(Graphics g) {
		       
		    Graphics2D g2d = (Graphics2D)g;
		       int i=0;
		       int xp=0;
		       String label[] = {"0", "-3", "-6","-10", "-15","-20"};
		       double value[] = {1.0, 0.707945784, 0.501187233627,0.316227766,0.177827941,0.1};
			   double gain=0.0;
			   
			g2d.setColor( java.awt.Color.decode("#000000") );
			// draw DB-lines 	 
			for (i=0;i<6; i++) {				
				// Places a mark 200 pixels per decade, e.g. -6 dB gives 10 + 20·7 = 150.
				xp = (int)(10 + 20*(10+10*Math.log10(value[i])));

				g2d.drawLine(xp,13,xp,18);
				g2d.drawString(label[i],xp-3,32);
			}	
			
			gain = gainReduction;
			if(gain<0.1) gain = 0.1;
			// Factors below 0.1 are clamped, then mapped so 1.0 gives 200 and 0.1 gives 400; the
			// bar spans x = 410 − gainPeak to 211.
			gain = 20*(10-10*Math.log10(gain));		
			
			if (gainPeak < gain)
				gainPeak = gain;
					
			g2d.setColor( java.awt.Color.decode("#929292") );
			g2d.fillRect( 410-(int)gainPeak,0,(int)gainPeak-199,10);          // draw Gain reduction - indicator 
			
			gainPeak = gainPeak - 2;			
			}
    //---------------------------------------------------------------------------------------------------

		public void run()  
		{    	 
			 		ready = 0; 
			 		repaint();
			 		ready = 1;
		} 
  }
