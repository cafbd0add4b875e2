package com.dalrovel.Touch;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the pointers that are down, by pointer id. Each call returns the pointer it changed, or
 * null when the call does not fit that pointer's state.
 */
public class JTouchManager
{
	public static class JTouch
	{
		public int m_nID;
		public float m_fX;
		public float m_fY;

		JTouch(int _nID, float _fX, float _fY) {
			m_nID = _nID;
			m_fX = _fX;
			m_fY = _fY;
		}
	}

	private final Map<Integer, JTouch> m_kTouches = new HashMap<Integer, JTouch>();

	/** Records a new pointer; null when that id is already down. */
	public JTouch OnDown(int _nID, float _fX, float _fY) {
		if (m_kTouches.containsKey(_nID)) {
			return null;
		}
		JTouch kTouch = new JTouch(_nID, _fX, _fY);
		m_kTouches.put(_nID, kTouch);
		return kTouch;
	}

	/** Moves a pointer that is down; null otherwise. */
	public JTouch OnMove(int _nID, float _fX, float _fY) {
		JTouch kTouch = m_kTouches.get(_nID);
		if (kTouch != null) {
			kTouch.m_fX = _fX;
			kTouch.m_fY = _fY;
		}
		return kTouch;
	}

	/** Removes a pointer that is down and returns it at its last place; null when it was not down. */
	public JTouch OnUp(int _nID, float _fX, float _fY) {
		JTouch kTouch = m_kTouches.remove(_nID);
		if (kTouch != null) {
			kTouch.m_fX = _fX;
			kTouch.m_fY = _fY;
		}
		return kTouch;
	}
}
