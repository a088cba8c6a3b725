package tv.parent.main;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * A decoder around android.media.MediaCodec that keeps the free input buffers and the decoded
 * output buffers in queues, so samples can be written, peeked and popped without waiting.
 */
public class MediaCodecWrapper {
	private static final String TAG = "MediaCodecWrapper";

	public interface OutputFormatChangedListener {
		void outputFormatChanged(MediaCodecWrapper sender, MediaFormat newFormat);
	}

	private final MediaCodec mDecoder;
	private final Queue<Integer> mAvailableInputBuffers = new ArrayDeque<Integer>();
	private final Queue<Integer> mAvailableOutputBuffers = new ArrayDeque<Integer>();
	private final Queue<MediaCodec.BufferInfo> mOutputBufferInfos = new ArrayDeque<MediaCodec.BufferInfo>();
	private OutputFormatChangedListener mOutputFormatChangedListener = null;
	private Handler mOutputFormatChangedHandler = null;

	private MediaCodecWrapper(MediaCodec decoder) {
		mDecoder = decoder;
	}

	/**
	 * A started decoder for the format's mime type that renders on the surface, or null when none
	 * can be made.
	 */
	public static MediaCodecWrapper fromVideoFormat(MediaFormat format, Surface surface) {
		MediaCodec decoder = null;
		try {
			decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
			decoder.configure(format, surface, null, 0);
			decoder.start();
			return new MediaCodecWrapper(decoder);
		} catch (Exception e) {
			Log.e(TAG, "Error: no decoder for " + format + ": " + e);
			if (decoder != null)
				decoder.release();
			return null;
		}
	}

	public void setOutputFormatChangedListener(OutputFormatChangedListener listener, Handler handler) {
		mOutputFormatChangedListener = listener;
		mOutputFormatChangedHandler = handler;
	}

	public void stopAndRelease() {
		mDecoder.stop();
		mDecoder.release();
	}

	/**
	 * Copies the buffer's remaining bytes into a free input buffer and queues it.
	 * @return false when no input buffer is free.
	 */
	public boolean writeSample(ByteBuffer input, MediaCodec.CryptoInfo crypto, long presentationTimeUs, int flags) {
		update();
		if (mAvailableInputBuffers.isEmpty())
			return false;

		int index = mAvailableInputBuffers.remove();
		ByteBuffer buffer = mDecoder.getInputBuffer(index);
		int size = input.remaining();
		buffer.clear();
		buffer.put(input);
		if (crypto == null)
			mDecoder.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
		else
			mDecoder.queueSecureInputBuffer(index, 0, crypto, presentationTimeUs, flags);
		return true;
	}

	/**
	 * The next decoded frame's info, left in the queue.
	 * @return false when no frame is decoded.
	 */
	public boolean peekSample(MediaCodec.BufferInfo out_bufferInfo) {
		update();
		MediaCodec.BufferInfo info = mOutputBufferInfos.peek();
		if (info == null)
			return false;

		out_bufferInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
		return true;
	}

	/**
	 * Hands the next decoded frame to the surface (render) or drops it.
	 * @return false when no frame is decoded.
	 */
	public boolean popSample(boolean render) {
		update();
		if (mAvailableOutputBuffers.isEmpty())
			return false;

		mOutputBufferInfos.remove();
		mDecoder.releaseOutputBuffer(mAvailableOutputBuffers.remove(), render);
		return true;
	}

	public int getInputQueueSize() {
		update();
		return mAvailableInputBuffers.size();
	}

	public int getOutputQueueSize() {
		update();
		return mAvailableOutputBuffers.size();
	}

	/**
	 * Takes every input buffer that has come free and every output buffer that has been decoded.
	 */
	private void update() {
		int index;
		while ((index = mDecoder.dequeueInputBuffer(0)) >= 0)
			mAvailableInputBuffers.add(index);

		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		while ((index = mDecoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				final MediaFormat format = mDecoder.getOutputFormat();
				final OutputFormatChangedListener listener = mOutputFormatChangedListener;
				if (listener == null)
					continue;
				if (mOutputFormatChangedHandler == null) {
					listener.outputFormatChanged(this, format);
				} else {
					mOutputFormatChangedHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.outputFormatChanged(MediaCodecWrapper.this, format);
						}
					});
				}
			} else if (index >= 0) {
				mAvailableOutputBuffers.add(index);
				mOutputBufferInfos.add(info);
				info = new MediaCodec.BufferInfo();
			}
		}
	}
}
