package com.dalrovel.mobileClient;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * A SurfaceView whose renderer runs on a thread of its own. The thread follows the surface through
 * the holder's callbacks: onSurfaceCreated once, onSurfaceChanged on every size change, then
 * onDrawFrame frame after frame. Queued events run on that thread before the next frame.
 */
public class NiSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	public interface Renderer
	{
		void onSurfaceCreated();
		void onSurfaceChanged(int width, int height);
		void onDrawFrame();
	}

	private static final long FRAME_MS = 16;

	private final Object m_kLock = new Object();
	private final List<Runnable> m_kEvents = new ArrayList<Runnable>();
	private Renderer m_kRenderer = null;
	private Thread m_kThread = null;
	private boolean m_bExit = false;
	private boolean m_bPaused = false;
	private boolean m_bSizeChanged = false;
	private int m_nWidth = 0;
	private int m_nHeight = 0;

	public NiSurfaceView(Context context)
	{
		super(context);
		getHolder().addCallback(this);
	}

	public void setRenderer(Renderer _kRenderer)
	{
		m_kRenderer = _kRenderer;
	}

	public void queueEvent(Runnable _kEvent)
	{
		synchronized (m_kLock) {
			m_kEvents.add(_kEvent);
			m_kLock.notifyAll();
		}
	}

	/** Stops the frames; queued events still run. */
	public void onPause()
	{
		synchronized (m_kLock) {
			m_bPaused = true;
		}
	}

	public void onResume()
	{
		synchronized (m_kLock) {
			m_bPaused = false;
			m_kLock.notifyAll();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		synchronized (m_kLock) {
			if (m_kThread != null) {
				return;
			}
			m_bExit = false;
			m_kThread = new Thread(new Runnable() {
				public void run() {
					renderLoop();
				}
			}, "NiRenderThread");
			m_kThread.start();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		synchronized (m_kLock) {
			m_nWidth = width;
			m_nHeight = height;
			m_bSizeChanged = true;
			m_kLock.notifyAll();
		}
	}

	/** Ends the render thread and waits for it. */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Thread kThread;
		synchronized (m_kLock) {
			m_bExit = true;
			m_kLock.notifyAll();
			kThread = m_kThread;
			m_kThread = null;
		}
		if (kThread != null && kThread != Thread.currentThread()) {
			try {
				kThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void renderLoop()
	{
		m_kRenderer.onSurfaceCreated();
		boolean bHasSize = false;
		while (true) {
			List<Runnable> kEvents;
			int nWidth = 0, nHeight = 0;
			boolean bSizeChanged;
			synchronized (m_kLock) {
				// Waits while there is nothing to run: no size yet, or paused with no event.
				while (!m_bExit && m_kEvents.isEmpty() && !m_bSizeChanged && (!bHasSize || m_bPaused)) {
					try {
						m_kLock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (m_bExit) {
					return;
				}
				kEvents = new ArrayList<Runnable>(m_kEvents);
				m_kEvents.clear();
				bSizeChanged = m_bSizeChanged;
				m_bSizeChanged = false;
				nWidth = m_nWidth;
				nHeight = m_nHeight;
			}
			for (Runnable kEvent : kEvents) {
				kEvent.run();
			}
			if (bSizeChanged) {
				m_kRenderer.onSurfaceChanged(nWidth, nHeight);
				bHasSize = true;
			}
			boolean bDraw;
			synchronized (m_kLock) {
				bDraw = bHasSize && !m_bPaused;
			}
			if (bDraw) {
				m_kRenderer.onDrawFrame();
				try {
					Thread.sleep(FRAME_MS);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
