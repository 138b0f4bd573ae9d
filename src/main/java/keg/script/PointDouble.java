/*
 * Holds a 2D layout position together with its own spans, the multipliers that widen branches
 * placed from this point, and a horizontal slide for long names. getKubun classifies where this
 * point lies relative to another as a code from 1 to 5, and moveXY places this point from a parent
 * by that code. reset keeps both multipliers, so widening persists across layout passes.
 */
package keg.script;

public class PointDouble {
	private double SPAN_X = 10;
	private double SPAN_Y = 5;

	protected double pX;
	protected double pY;
	private double multiY = 1;
	private double multiTate = 1;
	private int barrier = 0;
	private int slideX = 0;

	/**
	 * barrier stays fixed at the name slide, while slideX grows as slides pass down the chain.
	 */
	public PointDouble(double x, double y, int slide) {
		setXY(x, y);
		barrier = slide;
		slideX = slide;
	}

	public void reset() {
		slideX = 0;
	}

	public void setXY(double x, double y) {
		pX = x;
		pY = y;
	}

	public void setXY(double x, double y, int slide) {
		pX = x;
		pY = y;
		slideX += slide;
	}

	public void setSpan(double x, double y) {
		SPAN_X = x;
		SPAN_Y = y;
	}

	/**
	 * Example: with pf at (0,0), a point at (-10,5) gives 2 and a point at (3,-2) gives 5. An
	 * equal x counts as the right-hand side.
	 */
	public int getKubun(PointDouble pf) {
		int result = -1;
		if (pf.pX <= pX) {
			if (pf.pY == pY) {
				result = 1;
			}
			if (pf.pY < pY) {
				result = 1;
			} else if (pf.pY > pY) {
				result = 5;
			}
		} else if (pf.pX > pX) {
			if (pf.pY == pY) {
				result = 3;
			} else if (pf.pY < pY) {
				result = 2;
			} else if (pf.pY > pY) {
				result = 4;
			}
		}
		return result;
	}

	/**
	 * Spans come from this point, while the multipliers and slide come from the parent. Example:
	 * parent at (0,0) with multiY 2, SPAN_X 10 and SPAN_Y 5, code 2 → (-10,10).
	 */
	public void moveXY(int kubun, PointDouble pf) {
		switch (kubun) {
		case 1:
			setXY(pf.pX, pf.pY + SPAN_Y * pf.multiTate, pf.getNextSlide());
			break;
		case 2:
			setXY(pf.pX - SPAN_X, pf.pY + SPAN_Y * pf.getMultiY(), pf.getNextSlide());
			break;
		case 3:
			setXY(pf.pX - SPAN_X, pf.pY, pf.getNextSlide());
			break;
		case 4:
			setXY(pf.pX - SPAN_X, pf.pY - SPAN_Y * pf.getMultiY(), pf.getNextSlide());
			break;
		case 5:
			setXY(pf.pX, pf.pY - SPAN_Y * pf.multiTate, pf.getNextSlide());
			break;
		}
	}

	public boolean isOver(PointDouble pf) {
		return (pf.pY == pY && pf.pX == pX);
	}

	public void expand(boolean tate) {
		if (tate) {
			multiTate += 1;
		} else {
			multiY += 1;
		}
	}

	public double getX() {
		return pX;
	}

	/**
	 * The printed x is shifted left by the accumulated slide.
	 */
	public double getKcfX() {
		return pX - slideX;
	}

	public double getY() {
		return pY;
	}

	public int getNextSlide() {
		return barrier + slideX;
	}

	public double getMultiY() {
		return multiY;
	}

	public double getMultiTate() {
		return multiTate;
	}

	public void setX(double x) {
		pX = x;
	}

	public void setY(double y) {
		pY = y;
	}
}
