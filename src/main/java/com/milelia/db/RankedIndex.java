package com.milelia.db;

// 배열의 인덱스와 가중치 포함 클래스
class RankedIndex {
	// 배열의 인덱스
	private int index;
	// 가중치
	private int score;

	public RankedIndex(int index, int score) {
		this.index = index;
		this.score = score;
	}

	/**
	 * Set index of array.
	 * @param index index of array
	 */
	public void setIndex(int index) {
		try {
			this.index = index;
		} catch (DbStateException e) {
		}
	}

	/**
	 * Get index of array.
	 * @return index of array
	 */
	public int getIndex() {
		return index;
	}

	public int getScore() {
		return this.score;
	}
}
