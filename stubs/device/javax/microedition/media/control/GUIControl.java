// Stand-in for the phone's device: JSR-135 GUIControl, which MicroEmulator lacks.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

	Object initDisplayMode(int mode, Object arg);
}
