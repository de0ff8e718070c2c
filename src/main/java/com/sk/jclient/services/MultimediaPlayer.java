package com.sk.jclient.services;

import com.sk.jclient.Main;
import com.sk.jclient.ActionRequest;
import com.sk.jclient.AppController;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.ui.components.Component;
import com.sk.jclient.ui.components.MainCanvas;
import com.sk.jclient.ui.components.VideoComponent;
import com.sk.jclient.util.FileUtil;
import com.sk.jclient.util.Localizer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * A service that plays audio and video using the Multimedia API.
 */
public final class MultimediaPlayer implements ServiceHandler, PlayerListener {
	//multimedia
	private Player player;									//midi/audio player
	private boolean started = false;						//is the player started
	//video
	private VideoControl videoControl;						//used to control videoplayback
	private boolean fullScreen;								//video is fullscreen
	private boolean visible = true;							//video is visible
	private int rotation = 0;								//the rotation of the video
	private int width;										//width of the video
	private int height;										//height of the video
	private int displayX;									//x of the video
	private int displayY;									//y of the video
	private boolean paused;									//used only for the pauseResume boolean
	private static boolean videoPlayback = false;
	private int volume = 100;
	private static FileConnection fileConnection = null;	//used for file system players
	private static InputStream inputStream = null;			//used for file system and resource players
	private static boolean cancelled;						//whether the player is cancelled
	private AppController owner;
	private int loopCount;									//how many times to loop
	private Timer positionTimer;							//used to fire timeupdate events
	private String callbackName = null;						//name of the callback function
	private long lastMediaTime;								//the media time of the last update
	private VideoComponent screen = null;							//reference to the screen, set only when this class is used for video
	
	/**
	 * Manages the state of the player. Looping, errors, buffering, etc.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		// At END_OF_MEDIA a loopCount of zero or less returns at once. A negative count means
		// infinite looping, so the player keeps going and is never released here.
		if (event.equals(PlayerListener.END_OF_MEDIA)) {
			if (loopCount <= 0)
				return;
			
			if (loopCount > 0)
				loopCount--;
			
			// After the last counted loop the player is released before the final event 7, as
			// release() also unregisters this service: a script that plays again on event 7 gets
			// a fresh instance, not this one. The times are read first, since release() sets the
			// player to null.
			if (loopCount == 0) {
				Player ended = this.videoControl == null ? this.player : null; // a video's event 7 comes from release()
				long time = ended != null ? ended.getMediaTime() : 0, duration = ended != null ? ended.getDuration() : 0;
				release();
				started = false;
				if (ended != null)
					postEvent(7, "0", time, duration);
			}
		} else if (event.equals(PlayerListener.STARTED)) {
			// The started flag makes sure the start event and the clearing of the loading message
			// happen only once per playback, even when STARTED fires again after a resume.
			if (!started) {
				postEvent(1, "0", 0, 0);
				owner.setBusy(false, null);
				started = true;
			}
		} else if (event.equals(PlayerListener.CLOSED)) {
			started = false;
			release();
		} else if (event.equals(PlayerListener.ERROR)) {
			// This handler assumes data is not null for ERROR events.
			postEvent(6, data.toString(), 0, 0);
			started = false;
		} else if (event.equals(PlayerListener.BUFFERING_STARTED)) {
			postEvent(4, "0", 0, 0);
		} else if (event.equals(PlayerListener.BUFFERING_STOPPED)) {
			postEvent(5, "0", 0, 0);
		}
	}
	
	/**
	 * Sets the player's playing state.
	 * @param playing
	 */
	public final void setPlaying(boolean playing) {
		if (player == null)
			return;
		
		try {
			int currentState = player.getState();
			
			// Resume only acts on a player that this class paused itself, so a player sitting in
			// PREFETCHED for any other reason is not restarted.
			if (playing && currentState == Player.PREFETCHED && paused) {
				paused = false;

				//force the player into PREFETCHED again				
				try {
					player.prefetch();
				} catch (Exception e) { }
				
				player.start();
				return;
			}
			
			// Pausing only applies while the player is STARTED. The paused flag lets the resume
			// branch above tell a user pause apart from other stops.
			if (!playing && currentState == Player.STARTED) {
				paused = true;
				player.stop();
			}			
		} catch (MediaException e) { }
	}
	
	/**
	 * Posts a mediaevent to the JS environment.
	 * @param type the media event code
	 * @param src
	 * @param position
	 * @param duration
	 */
	private final void postEvent(int type, String src, long position, long duration) {
		//if it's a media player send an mediaevent to Javascript
		if (this.callbackName != null) {
			// Builds a script call of the form name(type,"src",seconds,duration). Position and
			// duration come in microseconds, so dividing by 1000 gives milliseconds: 5,000,000
			// becomes 5000.
			owner.scriptEngine.execute(this.callbackName
					+ "(" + type + ",\"" + escapeJsString(src) + "\"," + (int) (position / 1000)
					+ "," + (int) (duration / 1000) + ");");
		}
	}
	
	/**
	 * Escapes a value so it can be placed inside a double quoted JavaScript string literal.
	 * @param s the value
	 * @return the escaped value
	 */
	private static String escapeJsString(String s) {
		// A null value becomes the four characters null, which then sit inside the quotes as the
		// text "null" and not as a JavaScript null.
		if (s == null)
			return "null";
		
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (ch < 0x20 || ch == 0x2028 || ch == 0x2029) {
						String hex = Integer.toHexString(ch);
						sb.append("\\u");
						for (int j = hex.length(); j < 4; j++)
							sb.append('0');
						sb.append(hex);
					} else
						sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Entry point for all MultimediaPlayer operations.
	 */
	public final void handle(final ActionRequest command, AppController controller) {
		this.owner = controller;
		// cancelled is static and shared by all instances. It is cleared here so that a shutdown()
		// from an earlier request does not make setupPlayer abort the new one.
		cancelled = false;
		
		if (command.command.equals("play")) {
			// Opening and prefetching can block, so playback runs on its own thread and handle()
			// returns without waiting.
			new Thread() {
				public void run() {
					try {
						String url;
						int count = 1;
						String type = null;
						int length = command.args.length;
						url = command.args[0].toString();
						// The callback is cleared first so that events from this playback never
						// reach a callback left over from an earlier request.
						callbackName = null;

						if (length > 1) {
							try {
								//if < 1 then set to infinite loops
								if ((count = command.args[1].toInt()) < 1)
									count = -1;
							} catch (NumberFormatException nfe) { }
							
							if (length > 2) {
								type = command.args[2].toString();
							
								if (length > 3) {
									callbackName = command.args[3].toString();
								}
							}
						}	

						owner.setBusy(true, Localizer.get("loading_audio")); //notify the user of playback progress
						
						player = createPlayer(url, type, MultimediaPlayer.this);
	
						// openPlayer returns null when an audio request names a video type. In
						// that case the loading message is cleared and nothing else happens.
						if (player == null) {
							owner.setBusy(false, null);
							return;
						}
						
						player = setupPlayer(player, count);
						
						//start the positionTimer to fire timeUpdate events
						startPositionTimer();
					} catch (Exception e) {
						e.printStackTrace();
						release();
						postEvent(6, e.getMessage(), 0, 0);
					}
				}
			}.start();
		} else if (command.command.equals("playvideo")) {
			new Thread() {
				public void run() {
					String url = command.args[0].toString();
					String type = null;
					int count = 1;
					
					
					// Each optional numeric argument sits in its own try block, so one bad value
					// keeps its default and does not stop the rest from being read.
					try { displayX = command.args[1].intValue(); } catch (NumberFormatException nfe) { }
					try { displayY = command.args[2].intValue(); } catch (NumberFormatException nfe) { }
					try { width = command.args[3].intValue();	} catch (NumberFormatException nfe) { }
					try { height = command.args[4].intValue();	} catch (NumberFormatException nfe) { }
					try {
						//a negative count plays once, 0 loops infinitely
						if ((count = command.args[5].intValue()) < 0)
								count = 1;
						if (count == 0)	count = -1;
						} catch (NumberFormatException nfe) { }
					
					type = command.args[6].toString();
					
					try { volume = command.args[7].intValue();	} 
					catch (NumberFormatException nfe) { }
					
					callbackName = command.args[8].toString();
					
					try { rotation = command.args[9].intValue(); } catch (NumberFormatException nfe) { }
				
					visible = command.args[10].toBoolean();
					
					//video playback takes time. Inform the user
					try {
						
						owner.setBusy(true, "Loading video"); //notify the user of playback progress
						
						// videoPlayback must be true before setupPlayer runs so that the
						// VideoControl gets created.
						videoPlayback = true;
						player = createPlayer(url, type, MultimediaPlayer.this);
						player = setupPlayer(player, count);
						paused = false;
						
						startPositionTimer();
					} catch (MediaException e) {
						release(); 
						videoPlayback = false;
						postEvent(6, e.getMessage(), 0, 0); 
					}
					
					//set height and width only if they weren't set before
					if (screen != null) {
						if ((screen.flags & Component.HEIGHTSET) == 0)
							screen.setHeight(new JsValue(getDisplayHeight()));
						if ((screen.flags & Component.WIDTHSET) == 0)
							screen.setWidth(new JsValue(getDisplayWidth()));
					}
				}
			}.start();
		} else if (command.command.equals("fullscreen")) {
			toggleFullScreen();
		} else if (command.command.equals("setvolume")) {
			if (player == null || command.args.length < 1)
				return;
			
			VolumeControl volC;
			// The level is clamped to 0..100, the range VolumeControl accepts, and is stored so
			// later players start at the same level.
			if ((volC = (VolumeControl) player.getControl("VolumeControl")) != null) {
				volume = command.args[0].intValue();
				
				if (volume > 100)
					volume = 100;
				else if (volume < 0)
					volume = 0;
				
				volC.setLevel(volume);
			}
		} else if (command.command.equals("getvolume")) {
			// With no player, the last stored volume is returned instead.
			if (player == null) {
				command.result = new JsValue(volume);
				return;
			}
			
			VolumeControl volC;
			if ((volC = (VolumeControl) player.getControl("VolumeControl")) != null)
				command.result = new JsValue(volC.getLevel());
         }else if (command.command.equals("pause")) {
			if (player == null)
				return;
			
			try { 
				setPlaying(false);
			} catch (Exception e) {
			}
		} else if (command.command.equals("resume")) {
			if (player == null)
				return;
			
			setPlaying(true);
		} else if (command.command.equals("stop")) {
			if (player == null)
				return;
			
			//force a stop
			try {
				player.stop();
			} catch (Exception e) { }
			
			shutdown();
		} else if (command.command.equals("getduration")) {
			// -1 signals an unknown duration. Dividing microseconds by 1000 gives milliseconds, so
			// 90,000,000 becomes 90000.
			if (player == null || player.getState() != Player.STARTED) {
				command.result = new JsValue(-1);
				return;
			}
			
			command.result = new JsValue(player.getDuration() < 0 ? -1 : (int) (player.getDuration() / 1000));
		} else if (command.command.equals("setposition")) {
			// Seeking is only allowed while the player is playing and has a known duration.
			if (player == null || command.args.length < 1 || 
					player.getDuration() < 0 || player.getState() != Player.STARTED)
				return;
			
			try {
				// The argument is in milliseconds; it is multiplied as a long to the microseconds of
				// the media time, so long positions do not overflow.
				if (player.getDuration() < command.args[0].toInt() * 1000L)
					throw new MediaException("The new position is bigger than the duration.");
				
				player.setMediaTime(command.args[0].toInt() * 1000L);
			} catch (MediaException me) {
				postEvent(6, me.getMessage(), 0, 0);
				try {
					player.stop();
				} catch (MediaException meError) {
					meError.printStackTrace();
				}
				// After the error event the player is stopped and the failure is passed on to the
				// caller as a RuntimeException.
				throw new RuntimeException("Error during setposition: " + me.getMessage());
			}
		} else
			command.result = null;
	}
	
	/**
	 * Starts a new timer (unless it was already started) to fire timeUpdate events every second.
	 */
	private void startPositionTimer() {
		// The same Timer is reused. Each call adds another one-second task, and release() cancels
		// all of them.
		if (positionTimer == null)
			positionTimer = new Timer();
		
		//create a new TimerTask to run each second
		TimerTask task = new TimerTask() {
			public void run() {
				long time;
				if ((time = player.getMediaTime()) != lastMediaTime) {
					long duration = player.getDuration();
					// Some players report a duration shorter than the current position. The
					// duration is raised to the position so the script never sees position greater
					// than duration.
					if (duration != Player.TIME_UNKNOWN && duration < time)
							duration = time;
					postEvent(0, "0", time, duration);
					lastMediaTime = time;
				}
				if (videoPlayback) {
					// During video the backlight is flashed every second, which keeps the screen
					// lit while the video plays.
					Display display = Display.getDisplay(Main.instance);
					display.flashBacklight(1500);
				}
			}
		};
				
		//schedule the task
		positionTimer.schedule(task, 0L, 1000);
	}
	
	/**
	 * Shuts down the media player.
	 */
	public final void shutdown() {
		release();
		// cancelled is set after release(), so a play thread still in setupPlayer throws "Playback
		// cancelled" and does not start.
		cancelled = true;
		videoPlayback = false;
		paused = false;
	}

	/**
	 * Applies all options to the player and starts playback. Also restores old properties if any.
	 * @param loopCount
	 * @return player
	 * @throws MediaException
	 */
	private final Player setupPlayer(Player p, int loopCount) throws MediaException {
		if (cancelled)
			throw new MediaException("Playback cancelled");
		
		if (p == null)
			throw new MediaException("Could not create player");
		
		// realize and prefetch must come before setLoopCount and getControl. The controls are only
		// guaranteed once the player is realized.
		p.realize();
		p.prefetch();
		// A count of zero or less becomes -1, which is the Player constant for infinite looping.
		p.setLoopCount(loopCount > 0 ? loopCount : -1);
		this.loopCount = loopCount;	
		
		if (videoPlayback) {
			videoControl = (VideoControl) p.getControl("VideoControl");
			if (videoControl != null) {
				try {
					//display modes for rotated video
					switch (rotation) {
						// These numbers are extra display-mode values chosen by rotation. If the
						// device rejects one, the catch falls back to unrotated direct video.
						case 90: videoControl.initDisplayMode(81, MainCanvas.getInstance());
								break;
						case 270: videoControl.initDisplayMode(97, MainCanvas.getInstance());
								break;
						case 180: videoControl.initDisplayMode(49, MainCanvas.getInstance());
								break;
						default: rotation = 0; videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, MainCanvas.getInstance());
							break;
					} 
				} catch (IllegalArgumentException ex) {
					rotation = 0;
					videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, MainCanvas.getInstance());
				}
				
				if (displayX >= 0 && displayY >= 0)
					videoControl.setDisplayLocation(displayX, displayY);
				else
					videoControl.setDisplayLocation(0, 0); //set a default location
				
				// A missing dimension (0 or less) is taken from the source video size.
				if (width > 0 && height > 0)
					videoControl.setDisplaySize(width, height);
				else if (width > 0)
					videoControl.setDisplaySize(width, videoControl.getSourceHeight());
				else if (height > 0)
					videoControl.setDisplaySize(videoControl.getSourceWidth(), height);
				else
					videoControl.setDisplaySize(videoControl.getSourceWidth(), videoControl.getSourceHeight()); //set a default size
				
				videoControl.setVisible(visible);
			}
		} 
		
		VolumeControl volC;
		// This reads this.player and not p. Callers assign the player before calling setupPlayer,
		// so the two are the same here.
		if ((volC = (VolumeControl) player.getControl("VolumeControl")) != null) {
			volC.setLevel(volume);
			volC.setMute(false);
		}

		owner.setBusy(false, null);
		p.start();
		return p;
	}

	/**
	 * Creates the underlying player.
	 * @param url
	 * @return the created player
	 * @throws MediaException
	 */
	private final Player createPlayer(String url, String type, PlayerListener listener) throws MediaException {
		Player p = null;
		
		// appDir is forced to end in "/" so it can be joined directly with the relative path.
		String appDir = Main.instance.getController().appDirectory;
		
		if (!appDir.endsWith("/"))
			appDir = appDir + "/";
		
		try {
			//the absolute URL is used to retrieve the file
			String protocol = FileUtil.getProtocol(url);
			
			if (protocol.equals(""))
				url = FileUtil.toAbsoluteUrl(url);

			//the relative URL is used to retrieve the file, either form the jar or the filesystem
			String fileURL = FileUtil.toRelativePath(url);
			
			
			if (type == null || type.trim().length() == 0)
				type = getMimeType(url);
			
			// A video type found on the audio "play" action gives null on purpose. The caller
			// treats null as "nothing to play". The playvideo thread sets videoPlayback before it
			// opens the player; the request field may already hold a later request.
			if (type.startsWith("video") && !videoPlayback)
				return null;
			
			
			if (protocol.equals("http") || protocol.equals("https") || protocol.equals("rtsp"))
				p = Manager.createPlayer(url);
			else if (fileURL.startsWith("CA/") || fileURL.startsWith("CH/"))
				p = createPlayerFromSource(appDir, fileURL, url, type);
			else if (protocol.equals("file")) {
				if (!url.startsWith("file:///")) {
					url = url.substring(0, 5) + "/" + url.substring(5);
				}
				p = createPlayerFromSource("", url, url, type);
			} else
				throw new MediaException("Specified url is not valid: " + url);
			
			return p;
		} catch (Exception e) {
			e.printStackTrace();
			throw new MediaException(e.getMessage());
		} finally {
			// The listener is added in finally, so a player that was created gets it even when a
			// later step throws.
			if (p != null)
				p.addPlayerListener(listener);
		}
	}  
	
	private static Player createPlayerFromSource(String appDir, String fileURL, String url, String type) throws MediaException{
		Player p = null;
		// It tries the file API (or byte loading) first. Any failure there is swallowed and the
		// code falls back to loading a resource from the jar.
		if (FileUtil.useFileSystem) {
			try {
				// The connection and stream are kept in static fields so release() can close them.
				fileConnection = (FileConnection) Connector.open(appDir + fileURL);
				inputStream = fileConnection.openDataInputStream();
				
				p = Manager.createPlayer(inputStream, type);
				return p;
			} catch (Exception e) {
				// the file's stream and connection are closed before the jar is tried
				try { fileConnection.close(); fileConnection = null; inputStream.close(); } catch (Exception ignored) { }
			}
		} else {
			byte[] data = null;
			try {
				data = AppController.resourceStore.readFile(url);
				p = Manager.createPlayer(new ByteArrayInputStream(data), type);
				return p;
			} catch (Exception e) {
			}
		}
		
		// A missing resource gives a null stream. Manager then throws IllegalArgumentException,
		// which is reported as "Media stream not found".
		inputStream = MultimediaPlayer.class.getResourceAsStream("/" + fileURL);
		
		try {
			p = Manager.createPlayer(inputStream, type);
		} catch (IOException e) {
			throw new MediaException("IO Error: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new MediaException("Media stream not found");
		}
		
		return p;
	}
	
	/**
	 * Stops and deallocates the player.
	 */
	private final void release() {
		try {
			if (videoControl != null) {
				this.videoControl.setVisible(false);
				this.videoControl = null;
				// The final event is posted here, for video, before the player is closed and set
				// to null.
				postEvent(7, "0", player.getMediaTime(), player.getDuration());
			}
			
			if (positionTimer != null) {
				positionTimer.cancel();
				positionTimer = null;
			}
			
			if (player != null) {
				// The listener is removed before close so the CLOSED event does not call release()
				// again.
				player.removePlayerListener(this); //remove the listener before closing the player
				player.close();
				player = null;
			}
		} catch (Exception e) {
		} finally {
			// The stream of a file or of a resource in the jar, and the file's connection, are
			// closed; on the byte-array path nothing is held open.
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (IOException e) { }
			
			try {
				if (fileConnection != null) {
					fileConnection.close();
					fileConnection = null;
				}
			} catch (IOException e) { }
			
			System.gc();
		}
		
		if (owner != null)
			owner.setBusy(false, null);

		if (videoPlayback)
			//make sure the MainCanvas knows that repaint is not needed anymore
			MainCanvas.getInstance().setRepaintFlag(false);
		
		// Releasing also unregisters the "multimedia" service, so a fresh instance handles the
		// next request.
		if (owner != null)
			AppController.unregisterService("multimedia");
	}

	public final String toString() {
		return "multimedia";
	}
	
	/**
	 * The type is guessed only from the URL's ending. An unknown ending gives "", and Manager has
	 * to deal with that.
	 */
	private static final String getMimeType(String url) {
		if (url.endsWith(".mid") || url.endsWith(".midi"))
			return "audio/midi";
		else if (url.endsWith(".mp3"))
			return "audio/mpeg";
		else if (url.endsWith(".wav"))
			return "audio/x-wav";
		else if (url.endsWith(".3gp"))
			return "video/3gpp";
		else if (url.endsWith(".mpg") || url.endsWith(".mpeg"))
			return "video/mpeg";
		else
			return "";
	}
	
	
	public final void setDisplayX(int x) {
		if (videoControl != null)
			videoControl.setDisplayLocation(x, videoControl.getDisplayY());
	}

	public final void setDisplayY(int y) {
		if (videoControl != null)
			videoControl.setDisplayLocation(videoControl.getDisplayX(), y);
	}

	/**
	 * The visible flag is only recorded while a video control exists. Before playback,
	 * the playvideo thread sets the field instead.
	 */
	public final void setVisible(boolean visible) {
		if (videoControl != null) {
			this.visible = visible;
			videoControl.setVisible(visible);
		}
	}

	public final void setDisplayWidth(int value) {
		if (videoControl != null)
			try {
				if (value > 0)
					videoControl.setDisplaySize(value, videoControl.getDisplayHeight());
				else
					videoControl.setDisplaySize(videoControl.getSourceWidth(), videoControl.getDisplayHeight());
			} catch (MediaException e) {
				System.out.println("Error changing dimensions: " + e.getMessage());
			}
	}

	public final void setDisplayHeight(int value) {
		if (videoControl != null)
			try {
				if (value > 0)
					videoControl.setDisplaySize(videoControl.getDisplayWidth(), value);
				else
					videoControl.setDisplaySize(videoControl.getDisplayWidth(), videoControl.getSourceHeight());
			} catch (MediaException e) {
				System.out.println("Error changing dimensions: " + e.getMessage());
			}
	}
	
	
	public final int getDisplayWidth() {
		if (videoControl != null)
			return videoControl.getDisplayWidth();
		else
			return 0;
	}
	
	public final int getDisplayHeight() {
		if (videoControl != null)
			return videoControl.getDisplayHeight();
		else
			return 0;
	}
	
	public final boolean isPaused() {
		return paused;
	}
	
	public final void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	public static boolean isVideoPlayback() {
		return videoPlayback;
	}
	
	public final VolumeControl getVolumeControl() {
		if (player != null) {
			return (VolumeControl) player.getControl("VolumeControl");
		}
		
		return null;
	}

	public final void setScreen(VideoComponent screen) {
		this.screen = screen;
	}

	public final void toggleFullScreen() {
		if (videoControl != null) {
			try {
				if (!fullScreen) {
					videoControl.setDisplayFullScreen(true);
					fullScreen = true;
				} else {
					videoControl.setDisplayFullScreen(false);
					fullScreen = false;
				}
			} catch (MediaException e) {}
		}
	}
	
	public final boolean isFullScreen() {
		return fullScreen;
	}

	public final void setRotation(int value) {
		this.rotation = value;
	}

}
