/*
 * Plays one MIDI track at a time from bytes supplied by ImageLoader, through a single MMAPI
 * Player. enabled gates new tracks, and turning it off stops playback. playing records whether the
 * player belongs to a started track, and restart always ends with no player.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
implements PlayerListener {
  private Player player;
  private boolean enabled = true;
  private boolean playing = false;

  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
    if (!this.enabled) {
      this.restart();
    }
  }

  public final void playTrack(int trackId, int loopCount) {
    // Track -1 is ignored; any current track is closed before the new one starts.
    if (!(!this.enabled || trackId == -1)) {
      this.pausePlayback();
      this.playing = true;
      this.startMidi(trackId, loopCount);
    }
  }

  public final void resetPlayer() {
    if (this.player == null) return;
    if (this.playing) return;
    this.closePlayer();
  }

  public final void pausePlayback() {
    if (this.player != null && this.playing) {
      this.closePlayer();
    }
    this.playing = false;
  }

  public final void restart() {
    this.pausePlayback();
    this.resetPlayer();
  }

  public final void playerUpdate(Player player, String event, Object eventData) {
  }

  /**
   * A loop count of -1 repeats without end. Failures are swallowed, so no sound plays.
   */
  private void startMidi(int trackId, int loopCount) {
    try {
      this.player = Manager.createPlayer(new ByteArrayInputStream(ImageLoader.loadBytes(trackId)), "audio/midi");
      this.player.addPlayerListener(this);
      this.player.prefetch();
      VolumeControl volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
      if (volumeControl != null) {
        // 50 on the 0 to 100 volume scale.
        volumeControl.setLevel(50);
      }
      this.player.setLoopCount(loopCount);
      this.player.start();
      return;
    }
    catch (Exception exception) {
      return;
    }
  }

  private void closePlayer() {
    try {
      this.player.close();
    }
    catch (Exception exception) {
    }
    this.player = null;
  }
}
