package unnamed;

import javax.microedition.media.control.VideoControl;

import ru.belrivex.mobile.MainCanvas;

/**
 * Video clip (page kind 20): an AudioComponent whose player also shows its picture full screen
 * on the main canvas while it plays; FIRE, key 5 or a tap stop it. Stream as AudioComponent,
 * default content type video/mpeg.
 */
public final class VideoComponent extends AudioComponent {
	public VideoComponent(Container parent) {
		super(parent);
		type = "video/mpeg";
	}

	protected void show() throws Exception {
		VideoControl video = (VideoControl) player.getControl("VideoControl");
		if (video != null) {
			// 1 is VideoControl.USE_DIRECT_VIDEO: the picture is drawn on the canvas given.
			video.initDisplayMode(1, MainCanvas.instance);
			video.setDisplayFullScreen(true);
			video.setVisible(true);
		}
	}
}
