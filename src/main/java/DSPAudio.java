/*
 * Runs a real-time stereo dynamics chain. run() opens a 44.1 kHz 16-bit capture line and a
 * playback line on the mixers selected in AudioCompressorLimiter, then reads 256-frame blocks and
 * decodes them into lTransfer/rTransfer as doubles in -1..1. Unless bypass is nonzero, each block
 * goes through Compressor() and then Limiter(), which rewrite those arrays in place and keep their
 * envelopes (wave, waveLimiter) in fields, so level tracking carries across blocks. lout/rout feed
 * the level meter, and the transfer arrays are re-encoded and written to the output line. The loop
 * runs while flag is 1, after which both lines are closed and the controls re-enabled.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class DSPAudio implements Runnable {
	/**
	 * run() keeps processing blocks only while this is 1; any other value ends the loop at the
	 * next block boundary.
	 */
	int flag = 0;
	/**
	 * Nonzero skips Compressor() and Limiter(), so samples pass through unchanged and are only
	 * copied to lout/rout for the meter.
	 */
	int bypass = 0;
	/**
	 * Applied to the part of the envelope above threshold; 1.0 skips the envelope and attenuation
	 * work, leaving only input and makeup gain.
	 */
	public double compressorRatio = 2.0;
	/**
	 * In dB, converted with 10^(dB/20): 0 gives a linear threshold of 1.0, and -6 gives about
	 * 0.501.
	 */
	public double compressorThreshold = 0.0;
	/**
	 * Seconds, turned into samples at 44100 per second: 0.010 gives 441 and 0.60 gives 26460.
	 */
	public double compressorAttack = 0.010;
	public double compressorRelease = 0.60;
	/**
	 * Compressor envelope, linear and clamped to 0..1, kept across blocks and starting at full
	 * scale.
	 */
	public double wave= 1.0;
	/**
	 * Limiter envelope, kept across blocks.
	 */
	public double waveLimiter= 0.0;
	/**
	 * Makeup gain in dB, applied after the attenuation.
	 */
	public double compressorGain = 0.0;
	public double compressorInputGain = 0.0;
	public double tc = 0.0;

	public double limiterInputGain = 0.0;
	/**
	 * -0.1 dB converts to about 0.9886 linear.
	 */
	public double limiterThreshold = -0.1;	
	/**
	 * Seconds; 0.10 gives 4410 release samples.
	 */
	public double limiterRelease = .10;

	public double attenuationCompressor = 1.0;
	public double attenuationLimiter = 1.0;	
	
	/**
	 * One block of 256 stereo frames scaled to -1..1, filled by run() and rewritten in place by
	 * both stages.
	 */
	double lTransfer[] = new double[256];
	double rTransfer[] = new double[256];
	
	/**
	 * Final block after the limiter, or the untouched input in bypass, sent to the main meter.
	 */
	double lout[] = new double[256];
	double rout[] = new double[256];	
	
    public static TargetDataLine lineInput = null;

    //
    // disable GUI Elements - start
    //
    public void disableGUIElements()
    {
        AudioCompressorLimiter.inputMixer.setEnabled(false);
        AudioCompressorLimiter.outputMixer.setEnabled(false);
        AudioCompressorLimiter.menuItemLoad.setEnabled(false);
        AudioCompressorLimiter.menuItemSave.setEnabled(false);
    }
    //
    // disable GUI Elements - end
    //    

    //
    // enable GUI Elements - start
    //
    public void enableGUIElements()
    {
        AudioCompressorLimiter.inputMixer.setEnabled(true);
        AudioCompressorLimiter.outputMixer.setEnabled(true);
        AudioCompressorLimiter.menuItemLoad.setEnabled(true);
        AudioCompressorLimiter.menuItemSave.setEnabled(true);
    }
    //
    // enable GUI Elements - end
    //    

    	
	//
	// Compressor - start
	//
	public void Compressor()
	{	   		
		int i = 0;
		double threshold = 0.0;
		double gain = 0.0;
		double inputGain = 0.0;
		// Uses the fixed 44100 rate that run() opens the lines with.
		double attackSamples = compressorAttack * 44100.0;
		double releaseSamples = compressorRelease * 44100.0;
					
		double at = 0.0;
		double bt = 0.0;
		double waveActual = 0.0;
		
		// When the ratio is 1.0 the branch that sets this is skipped, so it stays 1.0 for the
		// whole call.
		double CurrentAttenuation = 1.0;

		//
		// compressor DSP
		//
		double deltaWave = 0.0;
		double deltaAttackWave = 0.0;
		double deltaReleaseWave = 0.0;
		
		//
		// Threshold / Gain
		//
		threshold = Math.pow(10,compressorThreshold /20.0);
		gain = Math.pow(10,compressorGain /20.0);
		inputGain = Math.pow(10,compressorInputGain /20.0);
    
		//
		// Attack time to Samples
		//
		if(attackSamples == 0.0)
		{
			attackSamples = 1;
	    }

		//
		// Release time to Samples
		//
		if(releaseSamples == 0.0)
		{
			releaseSamples = 1;		  
	    }
		
		for(i = 0; i < 256; i++)
		{
			// apply input gain
			lTransfer[i] = lTransfer[i] * inputGain;
			rTransfer[i] = rTransfer[i] * inputGain;	

			if(compressorRatio != 1.0) //if ratio is 1:1, value doesn't change, so the calculations can be skipped
			{
		 			     
				// The louder channel drives detection, so both channels receive the same gain.
				waveActual =  Math.abs(lTransfer[i]);
				
				if(waveActual < Math.abs(rTransfer[i]))
				{
		          waveActual = Math.abs(rTransfer[i]);
				}
		
				// Each sample the envelope covers 1/releaseSamples of the gap when falling and
				// 1/attackSamples when rising: from 1.0 toward 0.5 with 26460 release samples it
				// drops about 0.0000189.
				deltaWave = wave - waveActual;
				if(deltaWave > 0.0)
				{
		          deltaReleaseWave = Math.abs(deltaWave / releaseSamples);
		          wave -= deltaReleaseWave;
		          if(wave < 0.0) wave = 0.0;
				}
				else if(deltaWave < 0)
				{      
		          deltaAttackWave = Math.abs(deltaWave / attackSamples);
		          wave += deltaAttackWave;
		          if(wave > 1.0) wave = 1.0;
				}
				else
				{
		          wave = waveActual;
		        }
		        		        
				// at is the excess over threshold, clamped to zero or more; whenever at > 0, bt
				// equals threshold.
				at = wave - threshold;
		        if(at < 0.0) at = 0.0;		    
		    
		        bt = wave - at;

		        if(at > 0)
				{
		          // Maps the envelope to threshold plus excess/ratio: wave 0.8, threshold 0.5,
		          // ratio 2 gives (0.5 + 0.15) / 0.8 = 0.8125. Here wave exceeds a positive
		          // threshold, so the division is by a nonzero value.
		          CurrentAttenuation = (bt + at / compressorRatio) / wave;
				}
		        else
				{
		          // at cannot be negative after the clamp, so this branch always restores unity
		          // gain.
		          if(at == 0.0) CurrentAttenuation = 1.0;
		        }
			}			
			lTransfer[i] = lTransfer[i] * gain * CurrentAttenuation;
			rTransfer[i] = rTransfer[i] * gain * CurrentAttenuation;		
		}
		
		// The meter gets the attenuation of the block's last sample, and only once its previous
		// paint has finished.
		if(AudioCompressorLimiter.CompressorLevelMeter1.ready == 1)
		{
			AudioCompressorLimiter.CompressorLevelMeter1.gainReduction = CurrentAttenuation;
			AudioCompressorLimiter.CompressorLevelMeter1.run();
	    }		
	}	
	//
	// Compressor - end
	//

	//
	// Limiter - start
	//
	public void Limiter()
	{
		int i = 0;
		double threshold = 0.0;
		double inputGain = 0.0;
		double releaseSamples = limiterRelease * 44100.0;

		double at = 0.0;
		double bt = 0.0;
		double waveActual = 0.0;
		    
		double CurrentAttenuation = 0.0;

		//
		// limiter DSP
		//
		double deltaWave = 0.0;
		double deltaReleaseWave = 0.0;

		//
		// Threshold
		//
		inputGain = Math.pow(10,limiterInputGain /20.0);
		threshold = Math.pow(10,limiterThreshold /20.0);
		// A 0 dB setting yields exactly 1.0, which is replaced by a value just below full scale.
		if(threshold == 1.0) threshold = 0.9999999;

		//
		// Release time to Samples
		//
		if(releaseSamples == 0.0)
		{
			// Avoids a division by zero; the envelope then falls the whole gap in one sample.
			releaseSamples = 1;
		}

		for(i = 0; i < 256; i++)
		{
			// apply input gain
			lTransfer[i] = lTransfer[i] * inputGain;
			rTransfer[i] = rTransfer[i] * inputGain;	

			waveActual =  Math.abs(lTransfer[i]);		  
			if(waveActual < Math.abs(rTransfer[i]))
			{
				waveActual = Math.abs(rTransfer[i]);
		    }
			// The envelope jumps to any higher peak at once and falls by 1/releaseSamples of the
			// gap, so it never sits below the current sample's peak.
			deltaWave = waveLimiter - waveActual;
			if(deltaWave > 0)
			{      
				deltaReleaseWave = Math.abs(deltaWave / releaseSamples);
				waveLimiter -= deltaReleaseWave;
				if(waveLimiter < 0) waveLimiter = 0;
			}
			else if(deltaWave < 0)
			{		  
			  waveLimiter = waveActual; //fast attack time
			}
			else
			{
			  waveLimiter = waveActual;
		    }

			at = waveLimiter - threshold;
			if(at < 0.0) at = 0.0;		    
			bt = waveLimiter - at;

			if(at > 0)
			{
			  // With bt equal to threshold, this scales the envelope down to threshold: envelope
			  // 1.2 with threshold 0.9886 gives about 0.824. Because the envelope is at least the
			  // sample peak, each output sample ends at or below threshold.
			  CurrentAttenuation = bt / waveLimiter;
			}
			else
			{
			  if(at == 0.0) CurrentAttenuation = 1.0;
		    }

			lTransfer[i] = lTransfer[i] * CurrentAttenuation;
			rTransfer[i] = rTransfer[i] * CurrentAttenuation;
			// Kept separately for the meter; lTransfer/rTransfer go on to be re-encoded.
			lout[i] = lTransfer[i];
			rout[i] = rTransfer[i];
		}

		if(AudioCompressorLimiter.LimiterLevelMeter1.ready == 1)
		{
			AudioCompressorLimiter.LimiterLevelMeter1.gainReduction = CurrentAttenuation;
			AudioCompressorLimiter.LimiterLevelMeter1.run();
		}
	}

	//
	// Limiter - end
	//
	
	//
	// DSPAudio thread
	//  - run - start
	//
	public synchronized void run()
	{		
		int i = 0;
		int n = 0;
		int lc = 0;
		int rc = 0;
        int bytesRead = 0;	
        Mixer mixer = null;    
		// 1024 bytes hold 256 frames of 4 bytes (two 16-bit channels), matching the 256-entry
		// arrays.
		int bufferSize = 1024; //how large is the "read" buffer      
		byte[] abBuffer = new byte[bufferSize];

	    //
	    // select sampling rate for audio IO
	    //
	    int channels = 2;
	    int sampleSize = 16;
	    float samplingRate = 44100;//44100 for CD quality
	    boolean bigEndian = false;
	    boolean isSigned = true;
	    // Signed 16-bit little-endian stereo; the byte decoding and encoding in the loop depend on
	    // exactly this layout.
	    AudioFormat audioFormat = new AudioFormat(samplingRate,sampleSize,channels,isSigned,bigEndian);
	    
	    //
	    // select mixer input
	    //	    
	   	mixer = AudioSystem.getMixer(AudioCompressorLimiter.aInfos[AudioCompressorLimiter.inputMixerMapping[AudioCompressorLimiter.inputMixer.getSelectedIndex()]]);
	    DataLine.Info infoInput = new DataLine.Info(TargetDataLine.class, audioFormat);
	    
		try 
		{
			lineInput = (TargetDataLine) mixer.getLine(infoInput);
			lineInput.open(audioFormat);
			lineInput.start();
		}
		catch(LineUnavailableException ex)
		{
		    AudioCompressorLimiter.statusTXTArea.setText("No Input Audio Line Available!");
		    ex.printStackTrace();
		    return;
		}
		catch(Exception e)
		{
		    AudioCompressorLimiter.statusTXTArea.setText("Input Audio Format Not Supported!");
		    e.printStackTrace();
		    return;        	
	    }             
	    
	    //
	    // select mixer output
	    //	    
	   	disableGUIElements();
	   	mixer = AudioSystem.getMixer(AudioCompressorLimiter.aInfos[AudioCompressorLimiter.outputMixerMapping[AudioCompressorLimiter.outputMixer.getSelectedIndex()]]);
	    SourceDataLine lineOutput = null;
	    DataLine.Info infoOutput = new DataLine.Info(SourceDataLine.class, audioFormat);
	    
	    try
		{
	        lineOutput = (SourceDataLine) mixer.getLine(infoOutput);
	        lineOutput.open(audioFormat);
	        lineOutput.start();
	    }
	    catch(LineUnavailableException ex)
	    {
	    	AudioCompressorLimiter.statusTXTArea.setText("No Output Audio Line Available!");
	        ex.printStackTrace();
	        // release the input line and give the controls back
	        lineInput.close();
	        enableGUIElements();
	        return;
	    }
	    catch(Exception e)
	    {
	    	AudioCompressorLimiter.statusTXTArea.setText("Output Audio Format Not Supported!");
	        e.printStackTrace();
	        lineInput.close();
	        enableGUIElements();
	        return;        	
		}  
	    
		while(flag == 1)
		{
	        bytesRead = lineInput.read(abBuffer, 0, abBuffer.length);
	        
	        n = 0;
			for(i = 0; i < bufferSize; i+=4)
			{
				// Little-endian: the signed high byte is shifted up, and the low byte is masked to
				// 0..255 so its sign does not spread. Bytes 0x00, 0x80 give -32768, which becomes
				// -1.0.
				lc = abBuffer[i+1];
				lc = lc << 8 | ((abBuffer[i] & 0xFF));
				rc = abBuffer[i+3];	
				rc = rc << 8 | ((abBuffer[i+2] & 0xFF));
				
			    // store samples
				// compress the input range from -32k to 32k into a range of -1 to 1 to be used for DSP
				lTransfer[n] = lc/32768.0;
				rTransfer[n] = rc/32768.0;
				n++;
			}
			
			if(bypass == 0)
			{	
				Compressor();
				Limiter();
			}
			else
			{
				// Bypass leaves the transfer arrays holding the input, so the block re-encoded
				// below equals what was read.
				for(i = 0; i < 256; i++)
				{
					lout[i] = lTransfer[i];
					rout[i] = rTransfer[i];
				}				
			}

			if(AudioCompressorLimiter.LevelMeter1.ready == 1)
			{
		      // The meter receives copies, which the next block leaves as they are.
		      AudioCompressorLimiter.LevelMeter1.lMeter = lout.clone();
		      AudioCompressorLimiter.LevelMeter1.rMeter = rout.clone();
		      AudioCompressorLimiter.LevelMeter1.run();
			}
	        
			n = 0;
				for(i = 0; i < bufferSize; i+=4)
				{
				// pack values back together for standard playback
				lc = (int)(lTransfer[n]*32768);
				rc = (int)(rTransfer[n]*32768);
				abBuffer[i] = (byte)lc;
				abBuffer[i+1] = (byte)(lc >> 8);
				abBuffer[i+2] = (byte)rc;
				abBuffer[i+3] = (byte)(rc >> 8);
				n++;
			}
		    if(bytesRead > 0)
			{//write only when data was read
				lineOutput.write(abBuffer, 0, abBuffer.length);
		    }					
		}
		
		// Discards captured data that was not read before the line is closed.
		lineInput.flush();
    	lineInput.close();	    
    	lineOutput.close();
    	enableGUIElements();
	}

	//
	// DSPAudio thread
	//  - run - end
	//
}
