/*
 * Bundles one motion event, or for a scroll or fling gesture two events and two float arguments,
 * with a type tag. The one-event constructor tags it Common and leaves the second event null and
 * both arguments at zero.
 */
package com.telvinix.sf;

import android.view.MotionEvent;

public class GestureMotionEvent
{
	private MotionEvent m_FirstEvent;
	private MotionEvent m_SecondEvent;
	private MotionEventType eventType;
	private float m_Arg1, m_Arg2;

	public MotionEventType getEventType() {
		return eventType;
	}
	
	public void setEventType(MotionEventType eventType) {
		this.eventType = eventType;
	}

	public enum MotionEventType{
		Common,
		Scroll,
		Fling
	};

	public GestureMotionEvent(MotionEvent firstEvent)
	{
		this.m_FirstEvent = firstEvent;
		eventType = MotionEventType.Common;
	}
	
	/**
	 * The class only stores the two arguments; their meaning is set by whoever builds the gesture.
	 */
	public GestureMotionEvent(MotionEventType eventType, MotionEvent firstEvent, MotionEvent secondEvent, float arg1, float arg2)
	{
		this.m_FirstEvent = firstEvent;
		this.m_SecondEvent = secondEvent;
		this.eventType = eventType;
		this.m_Arg1 = arg1;
		this.m_Arg2 = arg2;
	}

	public MotionEvent GetFirstEvent()
	{
		return m_FirstEvent;
	}
	
	public MotionEvent GetSecondEvent()
	{
		return m_SecondEvent;
	}
	
	public float GetArg1()
	{
		return m_Arg1;
	}
	
	public float GetArg2()
	{
		return m_Arg2;
	}
}
