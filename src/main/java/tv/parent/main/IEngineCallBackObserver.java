package tv.parent.main;

import java.nio.ByteBuffer;

/**
 * The callbacks through which the native TV core hands its video to the Java side.
 */
public interface IEngineCallBackObserver {
	void onSetBrightness(int value);
	void onSetSurfaceSize(int width, int height, int rotation);
	boolean onSetMediaType(String mimeType, int width, int height, ByteBuffer sps, ByteBuffer pps);
	void onSetNewMediaType(String mimeType, int width, int height, ByteBuffer sps, ByteBuffer pps);
	boolean onSendSample(ByteBuffer buffer, long presentationTimeUs, int flags);
	int onGetOutputQueueSize();
	int onGetInputQueueSize();
	long onGetOutputTime();
	void onCloseMediaCodec();
	void error();
}
