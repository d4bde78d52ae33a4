/*
 * Mutable bag of integer layout measurements filled by setters, plus remaining helpers that each
 * subtract two stored fields and a caller-supplied offset to give leftover room. The helpers read
 * the fields as they are at call time, so the matching setters must run first or the zero defaults
 * are used. No result is clamped, and each goes negative when the offset exceeds the room.
 */
package ai.belmetor.apm.cache.model;

public class LayoutBounds {
    private int topInset;
    private int contentWidth;
    private int leftInset;
    private int totalWidth;
    private int rightInset;
    private int bottomInset;
    private int innerStart;
    private int contentInset;
    private int totalHeight;
    private int bottomGap;
    private int innerEnd;
    private int outerEnd;
    private int outerStart;
    private int outerWidth;
    private int spanStart;
    private int spanEnd;
    private int spanHeight;
    private int spanWidth;
    private int gapBottom;
    private int gapTop;

    public int getTopInset() {
        return topInset;
    }

    public void setTopInset(int topInset) {
        this.topInset = topInset;
    }

    public int getLeftInset() {
        return leftInset;
    }

    public void setLeftInset(int leftInset) {
        this.leftInset = leftInset;
    }

    public int getTotalWidth() {
        return totalWidth;
    }

    public void setTotalWidth(int totalWidth) {
        this.totalWidth = totalWidth;
    }

    public int getRightInset() {
        return rightInset;
    }

    public void setRightInset(int rightInset) {
        this.rightInset = rightInset;
    }

    public int getBottomInset() {
        return bottomInset;
    }

    public void setBottomInset(int bottomInset) {
        this.bottomInset = bottomInset;
    }

    public int getInnerStart() {
        return innerStart;
    }

    public void setInnerStart(int innerStart) {
        this.innerStart = innerStart;
    }

    public int getTotalHeight() {
        return totalHeight;
    }

    public void setTotalHeight(int totalHeight) {
        this.totalHeight = totalHeight;
    }

    public int getBottomGap() {
        return bottomGap;
    }

    public void setBottomGap(int bottomGap) {
        this.bottomGap = bottomGap;
    }

    /**
     * Computes leftInset minus bottomInset minus offset; leftInset 100, bottomInset 20 and offset
     * 10 give 70.
     */
    public int remainingWidth(int offset) {
        return leftInset - bottomInset - offset;
    }

    public int getInnerEnd() {
        return innerEnd;
    }

    public void setInnerEnd(int innerEnd) {
        this.innerEnd = innerEnd;
    }

    public int getOuterEnd() {
        return outerEnd;
    }

    public void setOuterEnd(int outerEnd) {
        this.outerEnd = outerEnd;
    }

    /**
     * Computes innerEnd minus offset minus outerEnd; innerEnd 300, offset 50 and outerEnd 40 give
     * 210.
     */
    public int remainingInner(int offset) {
        return innerEnd - offset - outerEnd;
    }

    public int getOuterWidth() {
        return outerWidth;
    }

    public void setOuterWidth(int outerWidth) {
        this.outerWidth = outerWidth;
    }

    public void setOuterStart(int outerStart) {
        this.outerStart = outerStart;
    }

    public int getOuterStart() {
        return outerStart;
    }

    /**
     * Computes outerWidth minus offset minus outerStart; outerWidth 500, offset 20 and outerStart
     * 30 give 450.
     */
    public int remainingOuter(int offset) {
        return outerWidth - offset - outerStart;
    }

    /**
     * Computes totalHeight minus offset minus bottomGap; totalHeight 800, offset 100 and bottomGap
     * 50 give 650.
     */
    public int remainingHeight(int offset) {
        return totalHeight - offset - bottomGap;
    }

    public int getGapTop() {
        return gapTop;
    }

    public void setGapTop(int gapTop) {
        this.gapTop = gapTop;
    }

    public int getGapBottom() {
        return gapBottom;
    }

    public void setGapBottom(int gapBottom) {
        this.gapBottom = gapBottom;
    }

    /**
     * Computes gapBottom minus offset minus gapTop; gapBottom 40, offset 40 and gapTop 10 give
     * -10.
     */
    public int remainingGap(int offset) {
        return gapBottom - offset - gapTop;
    }

    public int getSpanEnd() {
        return spanEnd;
    }

    public void setSpanEnd(int spanEnd) {
        this.spanEnd = spanEnd;
    }

    public void setSpanHeight(int spanHeight) {
        this.spanHeight = spanHeight;
    }

    public void setSpanStart(int spanStart) {
        this.spanStart = spanStart;
    }

    public int getSpanWidth() {
        return spanWidth;
    }

    public void setSpanWidth(int spanWidth) {
        this.spanWidth = spanWidth;
    }

    /**
     * Computes spanStart minus spanEnd minus offset; spanStart has only a setter, so this is the
     * one place it is read.
     */
    public int remainingSpan(int offset) {
        return spanStart - spanEnd - offset;
    }

    /**
     * Computes spanHeight minus spanWidth minus offset; spanHeight also has only a setter and is
     * read only here.
     */
    public int remainingSpanHeight(int offset) {
        return spanHeight - spanWidth - offset;
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public void setContentWidth(int contentSpan) {
        this.contentWidth = contentSpan;
    }

    public int getContentInset() {
        return contentInset;
    }

    public void setContentInset(int contentInset) {
        this.contentInset = contentInset;
    }

    /**
     * Computes innerStart minus offset minus contentInset; innerStart 120, offset 20 and
     * contentInset 16 give 84.
     */
    public int remainingContent(int offset) {
        return innerStart - offset - contentInset;
    }
}
