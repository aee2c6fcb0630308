/*
 * Fixed-capacity ring buffer backed by an array with one slot more than the capacity. start == end
 * means empty, and end + 1 == start (modulo the array length) means full. Elements are added at
 * the back, removed from either end, and copied out in order by toArray().
 */
package com.zalratec.utils;

import java.util.ArrayList;
import java.util.List;

//该循环链表只能去对两边进行删除 但是对于中间元素只能进行修改，不能删除
public class CircleArray<T> {
	
	Object[] mElements = null;
	int mMaxElementNum = 0;
	int mCurStart = 0;
	int mCurEnd = 0;
	
	@SuppressWarnings("unused")
	private CircleArray() {
	}
	
	public CircleArray(int elementNum) {
		if(elementNum<1) {
			throw new Error("can't construct a circlearray less than 1 elements");
		}
		// A capacity of 3 allocates 4 slots; the spare slot is never filled, which keeps a full
		// buffer distinct from an empty one.
		mElements = new Object[elementNum+1];
		mMaxElementNum = elementNum+1;
		mCurStart = 0;
		mCurEnd = 0;
	}
	
	public List<T> toArray() {
		if(mElements==null || mElements.length==0) {
			return null;
		}
		
		List<T> l = null;
		int size = size();
		l = new ArrayList<T>(size);
		int no = 0;
		int curIdx = 0;
		while(no<size) {
			curIdx = (mCurStart + no)%mMaxElementNum;
			@SuppressWarnings("unchecked")
			T t = (T)(mElements[curIdx]);
			l.add(t);
			++no;
		}
		
		return l;
	}
	
	public int size() {
		// When end has wrapped below start, the array length is added: with 4 slots, start 3 and
		// end 1 give 1 - 3 + 4 = 2 elements.
		return mCurEnd>=mCurStart ? mCurEnd-mCurStart : (mCurEnd - mCurStart + mMaxElementNum);
	}
	
	public boolean isFull() {
		return (mCurEnd+1)%mMaxElementNum == mCurStart;
	}
	
	public boolean isEmpty() {
		return mCurEnd == mCurStart;
	}

	/**
	 * When the buffer is full, the front element is evicted first and returned; otherwise the
	 * result is null, which can also mean a null was stored.
	 */
	public T pushBack(T element) {
		Object elemPoped = null;
		if(isFull()) {
			elemPoped = popFront();
		}
		
		endPlus();
		mElements[ lastIndex() ] = element;
		@SuppressWarnings("unchecked")
		T t = (T)elemPoped;
		return t;
	}
	
	public T popFront() {
		Object r = null;
		if(isEmpty()) {
			r = null;
		} else {
			r = mElements[mCurStart];
			mElements[mCurStart] = null;
			startPlus();
		}
		
		@SuppressWarnings("unchecked")
		T t = (T)r;
		return t;
	}
	
	public T popBack() {
		Object r = null;
		if(isEmpty()) {
			r = null;
		} else {
			r = mElements[ lastIndex() ];
			mElements[ lastIndex() ] = null;
			endMinus();
		}
		
		@SuppressWarnings("unchecked")
		T t = (T)r;
		return t;
	}
	
	/**
	 * Only the indices are reset; old slots keep their references until they are overwritten.
	 */
	public void clear() {
		mCurEnd = 0;
		mCurStart = 0;
	}
	
	private void endPlus() {
		mCurEnd = (mCurEnd+1)%mMaxElementNum;
	}
	
	private void startPlus() {
		mCurStart = (mCurStart+1)%mMaxElementNum;
	}
	
	private void endMinus() {
		mCurEnd = lastIndex();
	}
	
	/**
	 * Slot of the last element, wrapping to the final slot when end is 0.
	 */
	private int lastIndex() {
		return mCurEnd!=0 ? (mCurEnd-1) : (mMaxElementNum-1);
	}
}
