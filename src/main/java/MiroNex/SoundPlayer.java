/*
 * Loads sound tracks from resources by slot index and plays one at a time through a single static
 * Player. allocate must run before addTrack, and tracks must be added before play. Each play call
 * releases the previous player and builds a new one. The enabled flag gates both play and stop.
 * setEnabled resumes the last requested track when sound is turned back on.
 */
package MiroNex;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
    private boolean enabled = false;
    private static Player currentPlayer;
    private byte currentIndex = 0;
    private byte count = 0;
    private String[] paths;
    private byte[] types;
    private byte[] loops;

    public final void allocate(int trackCount) {
        // Always makes 12 slots, whatever trackCount is.
        this.paths = new String[12];
        this.types = new byte[12];
        this.loops = new byte[12];
    }

    public final void addTrack(String path, int type, int loopCount, int index) {
        // Indexes at or beyond the slot count are ignored. A negative index throws
        // ArrayIndexOutOfBoundsException.
        if (index >= this.paths.length) {
            return;
        }
        this.paths[index] = new StringBuffer().append(path)
                .append(".mid").toString();
        // Every track is stored with type 0, so createPlayer takes the audio/midi branch.
        this.types[index] = 0;
        this.loops[index] = (byte) loopCount;

        // Counts every call, including one that overwrites a slot already filled.
        ++this.count;
    }

    private Player createPlayer(byte trackIndex) {
        InputStream streamSound;
        Player player = null;
        // A missing resource returns null without trying any player.
        if ((streamSound = this.getClass().getResourceAsStream(this.paths[trackIndex])) != null) {
            try {
                if (this.types[trackIndex] == 0) {
                    player = Manager.createPlayer(streamSound ,"audio/midi");
                } else if (this.types[trackIndex] == 3) {
                    player = Manager.createPlayer(streamSound, "audio/x-wav");
                } else if (this.types[trackIndex] == 1) {
                    player = Manager.createPlayer(streamSound, "audio/midi");
                } else if (this.types[trackIndex] == 2) {
                    player = Manager.createPlayer(streamSound, "audio/sp-midi");
                } else if (this.types[trackIndex] == 10) {
                    player = Manager.createPlayer(streamSound, "audio/mp3");
                } else if (this.types[trackIndex] == 4) {
                    player = Manager.createPlayer(streamSound, "audio/amr");
                }

                if (player != null) {
                    player.realize();
                    // The loop count is set only for -1, which in MMAPI means loop forever. Other
                    // stored values play once.
                    if (this.loops[trackIndex] == -1) {
                        player.setLoopCount(this.loops[trackIndex]);
                    }

                    player.prefetch();
                }
            } catch (Exception err) {
                // On any setup failure the half-built player is closed and null is returned.
                System.out.println(new StringBuffer().append("wrong sound:").append(this.paths[trackIndex]).toString());
                err.printStackTrace();
                if (player != null)
                    player.close();
                player = null;
            }

            try {
                // The stream is closed whether or not the player was built.
                streamSound.close();
            } catch (Exception err2) {
            }
        }

        return player;
    }

    public final void play(int trackIndex) {
        if (this.enabled) {
            try {
                this.currentIndex = (byte) trackIndex;
                if (this.currentPlayer != null) {
                    // State 0 is Player.CLOSED in MMAPI, so a player that is already closed is not
                    // stopped again.
                    if (this.currentPlayer.getState() != 0) {
                        this.currentPlayer.stop();
                        this.currentPlayer.deallocate();
                        this.currentPlayer.close();
                    }

                    this.currentPlayer = null;
                }

                // If this returns null, the start call below throws and the outer catch ends play
                // with no player.
                this.currentPlayer = this.createPlayer(this.currentIndex);

                try {
                    this.currentPlayer.start();
                } catch (MediaException me) {
                    System.out.println(new StringBuffer().append("MediaException: ").append(me).toString());
                }
            } catch (Exception err) {
            }
        }
    }

    public final void stop() {
        // Does nothing while disabled, so the disable path of setEnabled calls this before
        // clearing the flag.
        if (this.enabled && this.currentPlayer != null) {
            try {
                this.currentPlayer.stop();
                this.currentPlayer.deallocate();
                this.currentPlayer.close();
                this.currentPlayer = null;
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    public final void setEnabled(boolean state) {
        if (state) {
            // Turning sound on when it is already on does nothing.
            if (state == this.enabled) {
                return;
            }

            // Set before play, because play returns at once while enabled is false.
            this.enabled = state;
            // Screen state 2 enables sound without starting the last track.
            if (MainCanvas.screenState != 2) {
                this.play(this.currentIndex);
            }
        } else {
            this.stop();
        }

        this.enabled = state;
    }
}
