/*
 * Swing component that draws a two-row stereo meter on a scale of 0 to 40 units. The DSP thread
 * puts a 256-sample block into lMeter/rMeter and calls run(), which clears ready and queues a
 * repaint. paintComponent then reduces the block to a held peak and a smoothed peak level per
 * channel, draws bars and peak markers, and sets ready back to 1.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public class LevelMeter extends JComponent implements Runnable {

    /**
     * volatile, so the DSP thread sees the value written on the paint thread.
     */
    public volatile int ready = 1;
    public int n = 256;

    /**
     * Held peaks, linear, kept across paints.
     */
    public double lPeak = 0.0;
    public double rPeak = 0.0;
    /**
     * Smoothed block peaks, linear, kept across paints.
     */
    public double lRMS = 0.0;           
    public double rRMS =0.0;
    
    public double[] lMeter = new double[n];
    public double[] rMeter = new double[n];

    // 
    // LevelMeter - Paint
    //
    @Override
    public void paintComponent(Graphics g)
    {
        Graphics2D g2d = (Graphics2D) g;
        int i = 0;
        int j = 0;
        double lTmp = 0.0;
        double rTmp = 0.0;
        double elPeak = 0.0;
        double erPeak = 0.0;

        double lPeakTMP = 0.0;
        double rPeakTMP =0.0;
        double lRMSTMP =0.0;
        double rRMSTMP =0.0;

        g2d.setColor(Color.decode("#000000"));

        String[] label = {"0",  "3",  "5",  "10"  , "15",  "20", "25", "30", "35", "40"};
        double[] value = {1.0, 0.501187234,0.3162278, 0.1, 0.03162278,  0.01, 0.003162278, 0.001, 0.0003162278, 0.0001};

        for(j = 0; j < 10; j++)
        {
            // Tick x = 10 + 10 * (40 + 10 * log10(value)): value 1.0 lands at 410, and 0.1 at 310.
            int xp = 10 + 10 * (int) (40.0 +  10.0 * Math.log10(value[j]));
            g2d.drawLine(xp, 30, xp, 35);
            g2d.drawString(label[j],xp - 3,50);
        }

        // The held peak decays by 0.005 per paint down to a 0.01 floor, then jumps to any higher
        // sample in the block.
        lPeak -= 0.005;
        if(lPeak < 0.01) lPeak = 0.01;

        rPeak -=0.005;
        if(rPeak < 0.01) rPeak = 0.01;

        for(i = 0; i < n; i++)
        {
            lTmp = Math.abs(lMeter[i]);
            rTmp = Math.abs(rMeter[i]);

            // block peak, smoothed into the RMS values below
            if(elPeak < lTmp) elPeak = lTmp;
            if(erPeak < rTmp) erPeak = rTmp;

            // Peak
            if(lPeak < lTmp) lPeak = lTmp;
            if(rPeak < rTmp) rPeak = rTmp;
        }

        // Moves one tenth of the gap toward the block peak each paint: level 0.1 with block peak
        // 0.5 becomes 0.14.
        if(elPeak > lRMS) lRMS += (elPeak - lRMS) / 10;
        else if(lRMS > elPeak) lRMS -= (lRMS - elPeak) / 10;

        if(erPeak > rRMS) rRMS += (erPeak - rRMS) / 10;
        else if(rRMS > erPeak) rRMS -= (rRMS - erPeak) / 10;

        // The 0.01 floor maps to 0 in the log formula below, so bar widths stay at zero or more.
        if(lRMS <0.01) lRMS = 0.01;
        if(rRMS < 0.01) rRMS = 0.01;

        if(lRMS > 1.0) lRMS = 1.0;
        if(rRMS > 1.0) rRMS = 1.0;

        if(lPeak > 1.0) lPeak = 1.0;
        if(rPeak > 1.0) rPeak = 1.0;

        // 10 * log10(x * x) equals 20 * log10(x), offset by 40: 1.0 gives 40 (a 400-pixel bar),
        // and 0.01 gives 0.
        lRMSTMP = 40.0 + 10.0 * Math.log10(lRMS * lRMS);
        rRMSTMP = 40.0 + 10.0 * Math.log10(rRMS * rRMS);
        lPeakTMP = 40.0 + 10.0 * Math.log10(lPeak * lPeak);
        rPeakTMP = 40.0 + 10.0 * Math.log10(rPeak * rPeak);

        g2d.setColor(Color.decode("#929292"));
        g2d.fillRect(10,0,(int)(lRMSTMP * 10),10);
        g2d.fillRect(10,15,(int)(rRMSTMP * 10),10);

        // Above 37, meaning a peak above about 0.708, the marker is drawn red.
        if(lPeakTMP > 37.0)
        {
            g2d.setColor(Color.decode("#DD0000"));
        }
        else g2d.setColor(Color.decode("#00DD00"));
        
        g2d.drawLine((int)(10 + lPeakTMP * 10),0,(int)(10 + lPeakTMP * 10),10);        
        if(rPeakTMP > 37.0)
        {
            g2d.setColor(Color.decode("#DD0000"));
        }
        else g2d.setColor(Color.decode("#00DD00"));
        g2d.drawLine((int)(10 + rPeakTMP * 10),15,(int)(10 + rPeakTMP * 10),25);
        ready = 1;
    }
    // 
    // LevelMeter - end
    //
    
    //
    // run - thread (redraw component)
    //
    public void run()
    {
        // ready stays 0 until the queued paint has drawn the block, and the DSP thread skips the
        // meter until then.
        ready = 0;
        repaint();
    }
    // 
    // run - thread (redraw component) end
    //    
    
}
