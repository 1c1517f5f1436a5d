/*
 * Plays a WAV resource from the class path on a SwingWorker background thread. The constructor
 * derives the resource name from a type string. doInBackground calls play, which opens a Clip,
 * starts it and polls until the clip closes itself on STOP or the worker is cancelled. Any
 * exception is caught and logged to ConsolePanel, and play returns null in every case.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.SwingWorker;

public class WavPlayer extends SwingWorker {
	
	private String resourceName;
	
	
	/**
	 * Strips whitespace, lowercases and appends .wav, so "Soft Bell" becomes "softbell.wav".
	 */
	private String toFileName(final String name) {
		return name.replaceAll("\\s", "").toLowerCase() + ".wav";
	}
	
	
	public WavPlayer(final String type) {
		this.resourceName = toFileName(type);
	}
	
	
	protected Void play() {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// A missing resource or unreadable data ends in one of the catch blocks below. The streams
		// close when the block exits.
		try (final InputStream recource = classLoader.getResourceAsStream(resourceName); 
			 final InputStream stream = new BufferedInputStream(recource);
			 final AudioInputStream audioStream = AudioSystem.getAudioInputStream(stream);
			) {
			
			final Clip clip = AudioSystem.getClip();
			// Closing on STOP makes isOpen false, which ends the polling loop after normal
			// playback.
			clip.addLineListener((final LineEvent event) -> {
				if (LineEvent.Type.STOP.equals(event.getType())) {
					clip.close();
				}
			});
			clip.open(audioStream);
			clip.start();
			
			// Polling every 50 ms keeps the worker running until playback ends and lets a cancel
			// stop the clip. An interrupt only cuts a sleep short.
			while (clip.isOpen()) {
				try {
					Thread.sleep(50);
				} catch (final InterruptedException ignored) {}
				if (this.isCancelled()) {
					
					clip.stop();
					clip.close();
					return null;
				}
			}
			clip.close();
			return null;
			
			
		} catch (final UnsupportedAudioFileException ex) {
			// The log names AstroPixelProcessor.soundOnCompletionTune, not resourceName, so the two can
			// differ.
			ConsolePanel.writeLine("WAV SOUND PLAYER: can't play sound " + AstroPixelProcessor.soundOnCompletionTune + " : UnsupportedAudioFileException ");
		} catch (final IOException ex) {
			ConsolePanel.writeLine("WAV SOUND PLAYER: can't play sound " + AstroPixelProcessor.soundOnCompletionTune + " : IOException ");
		} catch (final LineUnavailableException ex) {
			ConsolePanel.writeLine("WAV SOUND PLAYER: can't play sound " + AstroPixelProcessor.soundOnCompletionTune + " : LineUnavailableException ");
			ex.printStackTrace();
		} catch (final IllegalArgumentException ex) {
			ConsolePanel.writeLine("WAV SOUND PLAYER: can't play sound " + AstroPixelProcessor.soundOnCompletionTune + " : IllegalArgumentException, probably due to no sound hardware installed?");
		} catch (final SecurityException ex) {
			ConsolePanel.writeLine("WAV SOUND PLAYER: can't play sound " + AstroPixelProcessor.soundOnCompletionTune + " : SecurityException ");
		} catch (final Exception ex) {
			ConsolePanel.writeLine("WAV SOUND PLAYER: can't play sound " + AstroPixelProcessor.soundOnCompletionTune + " : Exception " + ex);
		}
		
		return null;
	}


	@Override
	protected Object doInBackground() {
		return play();
	}
}
