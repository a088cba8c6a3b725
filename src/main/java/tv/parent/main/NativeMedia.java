package tv.parent.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cnative.tv.TvCoreActivity;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class NativeMedia extends Activity implements
											IEngineCallBackObserver,
											MediaCodecWrapper.OutputFormatChangedListener
{
	private static final String TAG = "NativeMedia";

	private SurfaceView mSurfaceView;
	private SurfaceHolder  mSurfaceHolder;
	private FrameLayout.LayoutParams mSurfaceParams;
	private FrameLayout mFrameLayout;

	private MediaCodecWrapper mCodecWrapper = null;
	private MediaFormat mFormat = null;
	private MediaFormat mNewFormat = null;

	class Frame {
		public ByteBuffer mBuffer;
		public long mTimeStampUs;

		/**
		 * Keeps the caller's buffer itself, not a copy, so a replay sends whatever the buffer
		 * holds at that time.
		 */
		Frame(ByteBuffer buffer, long timeStampUs) {
			mBuffer = buffer;
			mTimeStampUs = timeStampUs;
		}
	}
	private Queue<Frame> mNewFrameQueue = new LinkedList<Frame>();

	static {
		System.loadLibrary("main");
	}

	public static native void setCallBack(IEngineCallBackObserver obj);
	public static native void removeCallBack();

	private float mBrightness = 0.5f;
	/**
	 * Once set, it is never cleared here; onSendSample and onSetMediaType then refuse all work.
	 */
	private boolean mIsErrorState = false;
	private ReadWriteLock mLock = new ReentrantReadWriteLock();
	private ReadWriteLock mViewLock = new ReentrantReadWriteLock();
	private Intent mIntent = null;

	private boolean mFirstFrame = true;

	private void clearNewType() {
		mLock.writeLock().lock();
		try {
			mNewFormat = null;
			mNewFrameQueue.clear();
		} catch(Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			// Indicate that we have the error state
			mIsErrorState = true;
		} finally {
			mLock.writeLock().unlock();
		}
	}

	private void setMediaTypeObserver() {

		mLock.writeLock().lock();
		try {
			Log.d(TAG, String.format("Debug: setMediaTypeObserver()"));
			// The codec may have been closed before this runnable ran.
			if (null == mCodecWrapper) {
				return;
			}
			// Install the observer to handle change in an output format.
			mCodecWrapper.setOutputFormatChangedListener(this, /* handler= */null);
		} catch(Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			// Indicate that we have the error state
			mIsErrorState = true;
		} finally {
			mLock.writeLock().unlock();
		}
	}

	private void initView() {
		mViewLock.writeLock().lock();
		try {
			mSurfaceView = new SurfaceView(this);

			mSurfaceParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, 
					FrameLayout.LayoutParams.WRAP_CONTENT);
			mSurfaceParams.gravity = Gravity.CENTER;
			mSurfaceView.setLayoutParams(mSurfaceParams);

			mFrameLayout = new FrameLayout(this);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, 
					FrameLayout.LayoutParams.MATCH_PARENT);

			mFrameLayout.setLayoutParams(params);
			mFrameLayout.setAlpha(1.0f);
			mFrameLayout.setBackgroundColor(Color.BLACK);
			mFrameLayout.addView(mSurfaceView);
			setContentView(mFrameLayout);   

			mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					Log.i(TAG, "SurfaceChanged format=" + format + ", width=" + width + ", height=" + height);
				}
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					Log.i(TAG, "SurfaceCreated");
				}
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					Log.i(TAG, "SurfaceDestroyed");
				}
			});
		} catch(Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			// Indicate that we have the error state
			mIsErrorState = true;
		} finally {
			mViewLock.writeLock().unlock();
		}
	}

	/**
	 * Switches to mNewFormat: queues this frame, stops the codec, builds a new one on the current
	 * surface, then replays every queued frame through onSendSample. Runs inside onSendSample's
	 * write lock; the reentrant lock lets the replay take it again.
	 */
	private void SendSampleNewType(ByteBuffer buffer, long renderTime) {
		mLock.writeLock().lock();
		try {                                
			if (null == mCodecWrapper) {
				return;
			}

			// The frame is queued first, so it is replayed together with any earlier ones once the
			// new codec exists.
			mNewFrameQueue.add(new Frame(buffer, renderTime));

			// Peek the old frame information
			MediaCodec.BufferInfo out_bufferInfo = new MediaCodec.BufferInfo();
			mCodecWrapper.peekSample(out_bufferInfo);
			Log.d(TAG, String.format("SendSampleNewType: queues` sizes: %d/%d, time %d", mCodecWrapper.getInputQueueSize(), mCodecWrapper.getOutputQueueSize(), renderTime));

			{
				// Stop the codec
				mCodecWrapper.stopAndRelease();
				// Cleared at once, so if rebuilding fails nothing refers to the released codec.
				mCodecWrapper = null;
				Log.d(TAG, String.format("SendSampleNewType: codec is stopped"));

				mViewLock.readLock().lock();
				try {
					// Recreate Codec
					Surface surface = mSurfaceView.getHolder().getSurface();
					if (null != surface) {
						mFormat = mNewFormat;
						mCodecWrapper = MediaCodecWrapper.fromVideoFormat(mNewFormat, surface);
						// If no codec could be built, mNewFormat and the queued frames stay, and
						// mCodecWrapper is left null.
						if (null != mCodecWrapper) {
							Log.d(TAG, String.format("Debug: new media codec is ready"));
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Install the observer to handle change in an output format.
									setMediaTypeObserver();
								}
							});
							// mNewFormat must be null before the replay below; otherwise each
							// replayed frame would come back into this method and restart the
							// codec again.
							mNewFormat = null;
							// Send all frames from queue to output
							while(!mNewFrameQueue.isEmpty()) {
								Frame f = mNewFrameQueue.remove();
								onSendSample(f.mBuffer, f.mTimeStampUs, 0);
							}
						}
					}
				} finally {
					mViewLock.readLock().unlock();
				}
			}
		} catch(Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			// Indicate that we have the error state
			mIsErrorState = true;
		} finally {
			mLock.writeLock().unlock();
		}
	} 


	//
	// Java Observer methods/
	//
	@Override
	public void onSetBrightness(int value) {
		// A value of 75 becomes 0.75 for screenBrightness.
		float newValue = value / 100.0f;
		try {
			mBrightness = newValue;
			runOnUiThread(	new Runnable() {
				@Override
				public void run() {
					try {
						WindowManager.LayoutParams lp	= getWindow().getAttributes();
						Log.i(TAG, "Brightness: " + lp.screenBrightness + " -> " + mBrightness);
						lp.screenBrightness				= mBrightness;
						getWindow().setAttributes(lp);
					} catch(Throwable e) {
						Log.e(TAG, String.format("Error: Exception!!!"));
						e.printStackTrace();
						// Indicate that we have the error state
						mIsErrorState = true;
					}
				}
			});
		} catch(Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			// Indicate that we have the error state
			mIsErrorState = true;
		}
	}

	@Override
	public void onSetSurfaceSize(int width, int height, int rotation) {
		mViewLock.writeLock().lock();
		try {                                
			if((width > 0) && (height > 0)) {
				Log.i(TAG, "onSetSurfaceSize: Surface: " + width + "x" + height + ", rot: " + rotation);

				// Keep video ratio
				if (rotation > 0) {
					int h = height;
					double r = (double)width / height;
					width = h;
					height = (int)(h / r);
				}

				Log.i(TAG, "onSetSurfaceSize: Surface: " + width + "x" + height + ", rot: " + rotation);
				mSurfaceParams = new FrameLayout.LayoutParams(width, height);
				mSurfaceParams.gravity = Gravity.CENTER;
				// The layout change runs on the UI thread, which takes the view lock itself.
				runOnUiThread(	new Runnable() {
					@Override
					public void run() {   
						mViewLock.writeLock().lock();
						try {                                
							mSurfaceView.setLayoutParams(mSurfaceParams);
						} catch(Throwable e) {
							Log.e(TAG, String.format("Error: Exception!!!"));
							e.printStackTrace();
							// Indicate that we have the error state
							mIsErrorState = true;
						} finally {
							mViewLock.writeLock().unlock();
						}
					}
				});
			}
		} catch(Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			// Indicate that we have the error state
			mIsErrorState = true;
		} finally {
			mViewLock.writeLock().unlock();
		}
	}

	@Override
	public boolean onSetMediaType(String mimeType, int width, int height, ByteBuffer sps, ByteBuffer pps) {
		// Check that we are in correct state
		if(true == mIsErrorState) {
			Log.e(TAG, String.format("onSendSample: Error state!!!"));              
			return(false);
		}  

		// Fix orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		mLock.writeLock().lock();
		try {
			Log.i(TAG, "onSetMediaType: " + mimeType + ", " + width + "x" + height + "\r\n sps: " + sps.toString() + "\r\n pps: " + pps.toString());

			// Drops any pending format change and queued frames before the codec is rebuilt.
			clearNewType();
			if (null != mCodecWrapper) {
				mCodecWrapper.stopAndRelease();
				mCodecWrapper = null;
			}

			// Create MediaFormat/
			MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
			format.setByteBuffer("csd-0", sps);
			format.setByteBuffer("csd-1", pps);

			// Locks are always taken in the order mLock, then mViewLock, here and in
			// SendSampleNewType; onSetSurfaceSize takes only mViewLock.
			mViewLock.readLock().lock();
			try {
				Surface surface = mSurfaceView.getHolder().getSurface();
				if (surface == null) {
					Log.e(TAG, "Error: surface is null");
					// The finally blocks release both locks on this early return.
					return(false);
				}

				// Create the Codec
				mFormat = format;
				mCodecWrapper = MediaCodecWrapper.fromVideoFormat(format, surface);
				mFirstFrame = true;
			} finally {
				mViewLock.readLock().unlock();
			}

			if (null != mCodecWrapper) {
				Log.d(TAG, String.format("Debug: media codec is ready"));

				// The listener is installed on the UI thread; it takes the write lock, so it waits
				// until this call releases it.
				runOnUiThread(	new Runnable() {
					@Override
					public void run() {
						// Install the observer to handle change in an output format.
						setMediaTypeObserver();
					}
				});

				return(true);
			} else {
				return(false);
			}
		} catch(Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			// Indicate that we have the error state
			mIsErrorState = true;
		} finally {
			mLock.writeLock().unlock();
		}

		return(false);
	}

	@Override
	public void onSetNewMediaType(String mimeType, int width, int height, ByteBuffer sps, ByteBuffer pps) {
		mLock.writeLock().lock();
		try {
			Log.i(TAG, "onSetNewMediaType: " + mimeType + ", " + width + "x" + height + "\r\n sps: " + sps.toString() + "\r\n pps: " + pps.toString());

			// Create MediaFormat
			mNewFormat = MediaFormat.createVideoFormat(mimeType, width, height);
			mNewFormat.setByteBuffer("csd-0", sps);
			mNewFormat.setByteBuffer("csd-1", pps);

			mNewFrameQueue.clear();
		} catch(Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			// Indicate that we have the error state
			mIsErrorState = true;
		} finally {
			mLock.writeLock().unlock();
		}

		return;
	}      

	@Override
	public boolean onSendSample(ByteBuffer buffer, long presentationTimeUs, int flags) {
		boolean rez = true;

		mLock.writeLock().lock();
		try {
			// Check that we have MediaCodec
			if(null == mCodecWrapper) {
				Log.e(TAG, String.format("onSendSample: mCodecWrapper is empty!!!"));              
				return(false);
			}

			// Check that we are in correct state
			if(true == mIsErrorState) {
				Log.e(TAG, String.format("onSendSample: Error state!!!"));              
				return(false);
			}

			// Send data
			long startTime = SystemClock.uptimeMillis();             
			boolean result;
			// Retries for up to 500 ms with 1 ms sleeps, ending early once the sample is accepted
			// or the buffer has nothing left.
			do {
				// Send data to media codec
				if(mNewFormat != null) {
					// Let`s wait while all frames will be written to output
					Log.i(TAG, String.format("Performing new type - wait"));
					result = true;
					SendSampleNewType(buffer, presentationTimeUs);
					// No codec could be built: the new format and the queued frames stay for a retry.
					if (null == mCodecWrapper) {
						return(false);
					}
				} else {
					result = mCodecWrapper.writeSample(buffer, /*info=*/null, presentationTimeUs, 0);

					// Make sure SPS & PPS will not be removed
					if (mFirstFrame) {
						// Sets the position back to 0, so a retry writes the first buffer from its
						// start again.
						buffer.rewind();
					}
				}

				// Try to pop out sample
				boolean popRez = mCodecWrapper.popSample(true);     
				// For the first frame, the loop ends on whether an output sample could be popped,
				// not on whether the write succeeded.
				if (mFirstFrame) {
					// If sps & pps frame - decouple it
					result = popRez;
				}

				// Check that we have finished it with data but not processed the frame
				if(true == result || buffer.remaining() <= 0) {
					break;
				}

				long currTime = SystemClock.uptimeMillis();
				if((currTime - startTime) > 500) {
					rez = false;
					Log.e(TAG, String.format("Error: writeSample method doesn't want to eat our data"));
					break;
				}

				Thread.sleep(1);
			} while(true);

			if (mFirstFrame) {
				mFirstFrame = false;
			}

		} catch (MediaCodec.CryptoException e) {
			Log.e(TAG, String.format("Error: MediaCodec.CryptoException!!!"));
			e.printStackTrace();
			rez = false;
			// Indicate that we have the error state
			mIsErrorState = true;
		} catch(Throwable e) {
			Log.e(TAG, String.format("Error: Throwable exception!!!"));
			e.printStackTrace();
			rez = false;
			// Indicate that we have the error state
			mIsErrorState = true;
		} finally {
			mLock.writeLock().unlock();
		}

		return(rez);
	}      

	@Override
	public int onGetOutputQueueSize() {
		mLock.readLock().lock();
		try {
			// Check that we have MediaCodec
			if(null == mCodecWrapper) {
				// 0 is also reported when there is no codec.
				return(0);
			}

			return(mCodecWrapper.getOutputQueueSize());
		} catch(Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			// Indicate that we have the error state
			mIsErrorState = true;
		} finally {
			mLock.readLock().unlock();
		}

		return(0);
	}

	@Override
	public int onGetInputQueueSize() {
		mLock.readLock().lock();
		try {
			// Check that we have MediaCodec
			if(null == mCodecWrapper) {
				return(0);
			}

			return(mCodecWrapper.getInputQueueSize());
		} catch(Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			// Indicate that we have the error state
			mIsErrorState = true;
		} finally {
			mLock.readLock().unlock();
		}

		return(0);
	}

	@Override
	public long onGetOutputTime() {
		mLock.readLock().lock();
		try {
			// Check that we have MediaCodec
			if(null == mCodecWrapper) {
				// -1 means there is no codec or no output sample to peek.
				return(-1);
			}

			// Peek out sample
			MediaCodec.BufferInfo out_bufferInfo = new MediaCodec.BufferInfo();
			boolean rez = mCodecWrapper.peekSample(out_bufferInfo);      
			if (!rez) {
				return(-1);
			}

			return(out_bufferInfo.presentationTimeUs);
		} catch(Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			// Indicate that we have the error state
			mIsErrorState = true;
		} finally {
			mLock.readLock().unlock();
		}

		return(-1);
	}

	@Override
	public void onCloseMediaCodec() {
		mLock.writeLock().lock();
		try {
			Log.i(TAG, "Close MediaCodec");

			// Releases the codec and then rebuilds the view on the UI thread, so the next codec is
			// created on a new SurfaceView.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

			clearNewType();
			if (null != mCodecWrapper) {
				mCodecWrapper.stopAndRelease();
				mCodecWrapper = null;
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {  
					initView();
				}
			});
		} catch(Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			// Indicate that we have the error state
			mIsErrorState = true;
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Log.i(TAG, "onCreate - start");

			// A non-null state means the activity was recreated; it then closes the activity
			// started with request code 1 and finishes itself.
			if(null == savedInstanceState) {
				initView();

				// Set observer
				setCallBack(this);

				// Start the TV core activity
				mIntent = new Intent(getApplicationContext(), TvCoreActivity.class);
				// Request code 1 is what finishActivity(1) uses to close this activity again.
				startActivityForResult(mIntent, 1);
			} else {
				finishActivity(1);
				finish();

				Log.i(TAG, "onCreate - exit");
			}

			Log.i(TAG, "onCreate - end");
		} catch(Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			// Indicate that we have the error state
			mIsErrorState = true;
		}
	}

	@Override
	protected void onPause() {       
		Log.i(TAG, "onPause");

		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");

		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");

		super.onStop();
	}

	@Override   
	protected void onDestroy() {
		Log.i(TAG, "onDestroy"); 

		mLock.writeLock().lock();
		try {
			// Deregister observer
			removeCallBack();

			clearNewType();

			// Release the codec
			if (null != mCodecWrapper) {
				mCodecWrapper.stopAndRelease();
				mCodecWrapper = null;
			}
		} catch(Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			// Indicate that we have the error state
			mIsErrorState = true;
		} finally {
			mLock.writeLock().unlock();
		}

		super.onDestroy();
	}

	@Override
	public void outputFormatChanged(MediaCodecWrapper sender, MediaFormat newFormat) {
		try {
			String mimeType = newFormat.getString(MediaFormat.KEY_MIME);
			String formatString = newFormat.toString();     
			Log.d(TAG, String.format("Debug: detected new format: MimeType is %s \r\nFormat: %s", mimeType, formatString));                
		} catch(Throwable e) {
			Log.e(TAG, String.format("Error: Exception!!!"));
			e.printStackTrace();
			// Indicate that we have the error state
			mIsErrorState = true;
		}
	};

	@Override
	public void error() {
		// Puts the activity in the error state, so later samples and media types are refused.
		mIsErrorState = true;
	}
}
