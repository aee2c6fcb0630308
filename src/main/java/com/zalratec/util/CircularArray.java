/*
 * A fixed-size FIFO ring buffer that keeps the newest elements. push adds at the tail and, when
 * the buffer is full, first evicts the oldest element and returns it; pop removes from the head.
 * One slot is always left unused, so head == tail means empty and tail+1 == head means full. That
 * spare slot is why the backing array has count + 1 slots.
 */
package com.zalratec.util;

import java.util.ArrayList;
import java.util.List;

public class CircularArray<T> {
	Object[] mElements = null;
	int mCapacity = 0;
	int mHead = 0;
	int mTail = 0;

	@SuppressWarnings("unused")
	private CircularArray() {
		// 私有默认构造函数.
	}

	public CircularArray(int count) {
		if (count < 1) {
			throw new Error("can't construct a circlearray less than 1 elements");
		}
		// Example: count 3 gives 4 slots. After pushing A, B and C, head is 0 and tail is 3, so
		// the buffer is full. Pushing D pops A (head becomes 1), moves tail to 0 and writes D into
		// slot 3.
		mElements = new Object[count + 1];
		mCapacity = count + 1;
		mHead = 0;
		mTail = 0;
	}

	/**
	 * CircularArray转换为List.
	 * 
	 * @return
	 */
	public List<T> toList() {
		List<T> items = null;
		if (mElements != null && mElements.length != 0) {
			int size = size();
			items = new ArrayList<T>(size);
			for (int i = 0; i < size; i++) {
				int index = (mHead + i) % mCapacity;
				@SuppressWarnings("unchecked")
				T element = (T) mElements[index];
				items.add(element);
			}
		}

		return items;
	}

	/**
	 * 获取实际元素个数.
	 * 
	 * @return
	 */
	public int size() {
		// When tail has wrapped below head, capacity is added: head 1 and tail 0 give 0 - 1 + 4 =
		// 3.
		return mTail >= mHead ? (mTail - mHead) : (mTail - mHead + mCapacity);
	}

	/**
	 * 判断CircularArray是否已满.
	 * 
	 * @return
	 */
	public boolean isFull() {
		return (mTail + 1) % mCapacity == mHead;
	}

	/**
	 * 判断CircularArray是否为空.
	 * 
	 * @return
	 */
	public boolean isEmpty() {
		return mTail == mHead;
	}

	/**
	 * 插入元素. 如果CircularArray已满，移除最旧的元素并返回该元素
	 * 
	 * @param element
	 * @return
	 */
	public T push(T element) {
		Object obj = null;
		if (isFull()) {
			obj = pop();
		}

		advanceTail();
		mElements[lastIndex()] = element;

		@SuppressWarnings("unchecked")
		T removed = (T) obj;
		return removed;
	}

	/**
	 * 移出最旧的元素.
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public T pop() {
		Object obj = null;
		if (!isEmpty()) {
			obj = mElements[mHead];
			mElements[mHead] = null;
			advanceHead();
		}

		return (T) obj;
	}

	private void advanceTail() {
		mTail = (mTail + 1) % mCapacity;
	}

	private void advanceHead() {
		mHead = (mHead + 1) % mCapacity;
	}

	/**
	 * Returns the slot just before tail, wrapping to the end of the array when tail is 0.
	 */
	private int lastIndex() {
		return mTail != 0 ? (mTail - 1) : (mCapacity - 1);
	}
}
