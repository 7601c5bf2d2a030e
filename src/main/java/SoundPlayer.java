/*
 * Keeps device tone sounds in one static list shared by all players, where the index that load
 * returns is the track id for play and stop. Play and stop return at once when sound is disabled,
 * and vibrate runs only when vibration is enabled.
 */
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class SoundPlayer{


    public static Vector sounds = new Vector(3);
    private boolean soundEnabled = true;
    private boolean vibrationEnabled = true;

    public int load(byte[] snd, String type){
        int id = -1;
        com.nokia.mid.sound.Sound s = new com.nokia.mid.sound.Sound(snd,com.nokia.mid.sound.Sound.FORMAT_TONE);
        sounds.addElement(s);
        // The new sound is the last element, so its index is size minus one.
        id = sounds.size()-1;
        return id ;
    }


    public void play(int track, int loop, int volume){
        if (!soundEnabled) return ;
        if (!isValid(track)) return ;
        com.nokia.mid.sound.Sound s = (com.nokia.mid.sound.Sound) sounds.elementAt(track);
        // A loop of -1 is passed to the device as 0, which the Nokia sound API treats as repeating
        // without end.
        if (loop == -1) loop = 0;
        if (s != null) s.play(loop);
    }

    public void stop(int track){
        if (!soundEnabled) return ;
        if (!isValid(track)) return ;
        com.nokia.mid.sound.Sound s = (com.nokia.mid.sound.Sound) sounds.elementAt(track);
        if (s  != null){
            s.stop();
        }
    }


    public void stopAll(){
        for (int i = 0;i < sounds.size();i++){
            stop(i);
        }
    }
    /**
     * After each sound is released the list is emptied, so the next load returns id 0 again.
     */
    public void releaseAll(){
        for (int i = 0;i < sounds.size();i++){
            com.nokia.mid.sound.Sound s = (com.nokia.mid.sound.Sound) sounds.elementAt(i);
            s.release();
        }
        sounds.removeAllElements();
    }

    public void vibrate(int duration, int intensity, MIDlet m){
        if (vibrationEnabled)
            com.nokia.mid.ui.DeviceControl.startVibra(duration,intensity);
    }

    public boolean isValid(int id){
        return true;
    }
}
