/*
 * Lays out the components of one container in a grid of numbered rows and columns. Cells may span
 * several columns or rows, and whole rows may be blank space or a horizontal JSeparator. Callers
 * place components through addComponent and addComponentAt, which also add them to the container,
 * since the LayoutManager2 add and remove hooks do nothing. The minimum and maximum totals are
 * cached and form the range over which every ScaledSize margin, gap, space-row height and fixed
 * column width is interpolated. layoutContainer derives the column widths and gaps and sets each
 * component's bounds row by row, but only when the parent's size has changed since its previous
 * run.
 */
package com.elratia.intermapper.flows.about;

import java.awt.AWTError;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Each instance serves only the container given to its constructor: checkContainer rejects any
 * other parent with an AWTError, and layoutContainer ignores other parents.
 */
public class TabularLayout implements LayoutManager2 {
    
    /**
     * The only container this layout serves. It is null with the two-argument constructor, and
     * then components and separators registered through the layout are not added to any container.
     */
    protected final Container container;

    /**
     * Vertical space between rows, scaled between its minimum and maximum as the inner height
     * moves between the cached minimum and maximum layout heights. The constructor makes it a
     * fixed value.
     */
    private ScaledSize rowGap = null;
    
    /**
     * Horizontal space between columns, scaled against the inner width in the same way as rowGap.
     */
    private ScaledSize colGap = null;

    /**
     * Space before column 0, stored in gap slot 0 by calculateColumnWidths; it starts as a fixed
     * 0.
     */
    private ScaledSize leftMargin = new  ScaledSize(0);

    /**
     * Space after the last column, stored in the final gap slot and also kept clear at the right
     * of a separator row.
     */
    private ScaledSize rightMarginm = new ScaledSize(0);

    /**
     * Space above the first row. Height totals add it once at the top, and layoutContainer starts
     * the first row at this offset.
     */
    private ScaledSize topMargin = new ScaledSize(0);

    /**
     * Every row, component and space alike, kept in ascending rowIndex order by addToCompRowList.
     * Indexes may have holes, so lookups go through findComponentRow rather than list positions.
     */
    private List<ComponentRow> _compRowList = new ArrayList<ComponentRow>();

    /**
     * The space and separator rows, created on the first addSpaceRow or addSeparatorRow. CompInfo
     * height sums search it to size the rows that a multi-row cell crosses.
     */
    private List<ComponentRow> _spaceRows = null;

    /**
     * Per-column settings (fixed width, extra margins), at most one entry per column as found by
     * getSpecialColumnInfo; null until the first column setter runs.
     */
    private List<SpecialColumnInfo> fixedColnList = null;

    /**
     * Column widths from the latest calculateColumnWidths run; -1 marks a column that no
     * distribution stage has sized yet.
     */
    private int[] coln_widths = null;

    /**
     * Space before each column: slot 0 is the left margin, slot i the gap before column i, and
     * slot colCount the right margin.
     */
    private int[] coln_gaps = null;

    /**
     * Optional whole-number percentage of the free width per column. -1 means none, and 0 is
     * written for a column that has a fixed width.
     */
    private int[] coln_percents = null;

    /**
     * Cached result of calculateTotalSize("mini"), used as the lower bound when scaling. It is
     * filled lazily by layoutContainer and refreshed by minimumLayoutSize.
     */
    private Dimension minLayoutSize = null;

    /**
     * Cached result of calculateTotalSize("maxi"), used as the upper bound when scaling and capped
     * to the screen size. It is refreshed by maximumLayoutSize.
     */
    private Dimension maxLayoutSize = null;

    /**
     * Parent size, before insets, at the last layout pass. layoutContainer skips all work while
     * the size stays equal, and nothing shown resets it.
     */
    private Dimension lastUsedParentSize = new Dimension(0, 0);

    /**
     * Standard row height given to each new row. checkRowMinHeight grows it from single-line
     * components unless setStandardRowMinHeight fixed it. It is also the advance used when a row
     * measures 0 high.
     */
    private int singleLineRowMinHeight = 0;

    /**
     * Set by setStandardRowMinHeight; while true and the height is positive, checkRowMinHeight
     * leaves the standard height alone.
     */
    private boolean singleMinRowHeightManuallySet = false;

    /**
     * When true, calculateColumnWidths moves slack from the first and last columns into the left
     * margin.
     */
    private boolean centerOnContentWidth = false;

    /**
     * Total width of all screens, shared by every instance and filled by the first constructor; it
     * caps maximum widths and the maximum layout width.
     */
    public static int SYS_SCREEN_WITH = 0;

    /**
     * Smallest screen height among the devices; it caps maximum heights and the maximum layout
     * height.
     */
    public static int SYS_SCREEN_HEIGHT = 0;

    /**
     * hGap becomes the fixed column gap and vGap the fixed row gap. The first instance also
     * measures the screens: it sums the widths of every device that has a display mode and keeps
     * the smallest height. For example, screens of 1920x1080 and 1280x1024 give 3200 by 1024.
     */
    public TabularLayout(Container target, int hGap, int vGap) {
        container = target;

        rowGap = new ScaledSize(vGap);

        colGap = new ScaledSize(hGap);

        // The screen sizes are static, so only a construction that finds the width still 0
        // measures them; later instances reuse the values.
        if (SYS_SCREEN_WITH == 0) {
            int totalWidth = 0;

            int minHeight = 0;

            // An exception while reading the devices is ignored, and the range check below then
            // decides whether to fall back.
            try {
                final GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

                if ((devices != null) && (devices.length > 0)) {
                    for (int index = 0; index < devices.length; ++index) {
                        if (devices[index].getDisplayMode() != null) {
                            totalWidth += devices[index].getDisplayMode().getWidth();

                            int localHeight = devices[index].getDisplayMode().getHeight();

                            if ((minHeight == 0) || (minHeight > localHeight)) {
                                minHeight = localHeight;
                            }
                        }
                    }

                    SYS_SCREEN_WITH = totalWidth;
                    SYS_SCREEN_HEIGHT = minHeight;
                }

            } catch (Exception e) {
            }

            // A total under 200 wide or 100 high, including the case where no device reported a
            // mode, is replaced by the maximum window bounds of the local graphics environment.
            if ((SYS_SCREEN_WITH < 200) || (SYS_SCREEN_HEIGHT < 100)) {
                GraphicsEnvironment localGE = GraphicsEnvironment.getLocalGraphicsEnvironment();
                
                final Rectangle envBounds = localGE.getMaximumWindowBounds();

                SYS_SCREEN_WITH = envBounds.width;
                SYS_SCREEN_HEIGHT = envBounds.height;
            }
        }

    }

    /**
     * Builds a layout bound to no container. Cells are only recorded, and size queries with any
     * non-null parent throw AWTError through checkContainer.
     */
    public TabularLayout(int hGap, int vGap) {
        this(null, hGap, vGap);
    }

    public void setCenterOnContentWidth(boolean bCenter) {
        centerOnContentWidth = bCenter;
    }

    /**
     * Creates the row if it is missing (a negative index means a new row after the last), then
     * sets its standard height, which bounds the row's heights from below. Cells already in the
     * row keep the line height they captured when they were added.
     */
    public void setMinRowHeight(int rowIndex, int minRowHeight) {
        ComponentRow compRow = getComponentRow(rowIndex);
        compRow.setRowMinHeight(minRowHeight);
    }

    /**
     * The three values are sorted, so setColGap(8, 4, 12) and setColGap(4, 8, 12) both give a
     * 4..12 range with 8 preferred. At layout the gap is interpolated within that range by the
     * parent width.
     */
    public void setColGap(int preferredGap, int minGap, int maxGap) {
        if (colGap == null) {
            colGap = new ScaledSize(preferredGap, minGap, maxGap);
        }

        else {
            colGap.reset(preferredGap, minGap, maxGap);
        }
    }

    /**
     * Same sorting as setColGap; the row gap is interpolated by the parent's inner height.
     */
    public void setRowGap(int preferredGap, int minGap, int maxGap) {
        if (rowGap == null) {
            rowGap = new ScaledSize(preferredGap, minGap, maxGap);
        }

        else {
            rowGap.reset(preferredGap, minGap, maxGap);
        }
    }

    /**
     * The margin grows linearly with the inner width between the cached minimum and maximum layout
     * widths, within the sorted range.
     */
    public void setLeftMargin(int preferredwidth, int minWidth, int maxWidth) {
        if (leftMargin == null) {
            leftMargin = new ScaledSize(preferredwidth, minWidth, maxWidth);
        }

        else {
            leftMargin.reset(preferredwidth, minWidth, maxWidth);
        }

    }

    /**
     * Same sorting and scaling as the left margin; the value ends up in the last gap slot.
     */
    public void setRightMargin(int preferredwidth, int minWidth, int maxWidth) {
        if (rightMarginm == null) {
            rightMarginm = new ScaledSize(preferredwidth, minWidth, maxWidth);
        }

        else {
            rightMarginm.reset(preferredwidth, minWidth, maxWidth);
        }
    }

    /**
     * Scaled by the inner height between the cached minimum and maximum layout heights.
     */
    public void setTopMargin(int preferredwidth, int minWidth, int maxWidth) {
        if (topMargin == null) {
            topMargin = new ScaledSize(preferredwidth, minWidth, maxWidth);
        }

        else {
            topMargin.reset(preferredwidth, minWidth, maxWidth);
        }

    }

    /**
     * Copies the first count values (count is capped to the array length) and sets any remaining
     * slots to -1. The array is only reallocated when it is too short, so an earlier, longer array
     * keeps its length with a -1 tail. A null or empty array, or a count of 0 or less, resets
     * every slot to -1. For example, {30, 70} gives columns 0 and 1 30% and 70% of the width left
     * after gaps and fixed columns.
     */
    public void setColPercents(int[] colPercents, int count) {
        if ((colPercents != null) && (colPercents.length > 0) && (count > 0)) {
            if (count > colPercents.length) {
                count = colPercents.length;
            }

            if ((coln_percents == null) || (coln_percents.length < count)) {
                coln_percents = new int[count];
            }

            int k = 0;

            for (k = 0; k < count; ++k) {
                coln_percents[k] = colPercents[k];
            }

            for (; k < coln_percents.length; ++k) {
                coln_percents[k] = -1;
            }
        }

        else if ((coln_percents != null) && (coln_percents.length > 0)) {
            for (int k = 0; k < coln_percents.length; ++k) {
                coln_percents[k] = -1;
            }
        }
    }

    /**
     * Looks only at cells that start at colIndex and returns the smallest positive span among
     * them, or 1 if there are none. For example, cells spanning 3 and 2 give 2. The column setters
     * use this as the number of columns a fixed width is spread over.
     */
    protected static int getMinColSpanOfCol(int colIndex, List<ComponentRow> rows) {
        if ((rows == null) || (rows.size() == 0)) {
            return 1;
        }

        int minColSpan = 1;

        int foundSpan = 0;

        for (ComponentRow compRow : rows) {
            CompInfo compInfo = compRow.getCompInfoByColIndex(colIndex);

            int colSpan = (compInfo != null) ? compInfo._colSpan : 0;

            if ((colSpan > 0) && ((foundSpan == 0) || (foundSpan > colSpan)))
                foundSpan = colSpan;
        }

        if (foundSpan > 0)
            minColSpan = foundSpan;

        return minColSpan;
    }

    /**
     * Linear search returning the first row with that index, or null for a missing, null or empty
     * list.
     */
    protected static ComponentRow findComponentRow(int rowIndex, List<ComponentRow> rows) {
        if ((rows == null) || (rows.size() == 0)) {
            return null;
        }

        for (ComponentRow compRow : rows) {
            if (rowIndex == compRow.rowIndex)
                return compRow;
        }

        return null;
    }

    /**
     * Fills coln_widths and coln_gaps in stages: gaps and margins, fixed-width columns, percentage
     * columns, an even split of what is left, widening for component minimum widths, and an
     * optional centering shift. rowCount and colCount must cover every cell index, and
     * allocatedWidth is the parent width without insets.
     */
    private void calculateColumnWidths(int allocatedWidth, int rowCount, int colCount, int lMargin, int hGap,
            int rMargin) {
        final int realColNumber = colCount;

        // The arrays are reused when long enough, and entries past colCount from an earlier, wider
        // grid are left untouched. Widths get one spare slot and gaps two.
        if ((coln_widths == null) || (coln_widths.length < colCount)) {
            coln_widths = new int[colCount + 1];

            coln_gaps = new int[colCount + 2];
        }

        int index = 0;

        // Slot colCount is overwritten with the right margin after the loop, so the gaps run: left
        // margin, one hGap before each later column, then the right margin. For 3 columns with
        // margins 10 and 6 and hGap 4, the result is {10, 4, 4, 6}.
        coln_gaps[0] = lMargin;

        for (; index < colCount; ++index) {
            coln_widths[index] = -1;

            coln_gaps[index + 1] = hGap;
        }

        coln_gaps[colCount] = rMargin;

        int realFreeWidth = allocatedWidth;

        int totalFixedColWidth = 0;

        int usedCol = 0;

        if ((fixedColnList != null) && (fixedColnList.size() > 0)) {
            for (index = 0; index < fixedColnList.size(); ++index) {
                SpecialColumnInfo colInfo = fixedColnList.get(index);

                if (colInfo != null) {
                    // A column's own margins widen the gap slot before it and the one after it.
                    // For the last column, the right one adds to the layout's right margin.
                    coln_gaps[colInfo._colIndex] += colInfo._leftMargin;

                    coln_gaps[colInfo._colIndex + 1] += colInfo._rightMargin;
                }
            }
        }

        // Free width is the allocation minus every gap slot from 0 to colCount, for example 500 -
        // (10 + 4 + 4 + 6) = 476.
        for (index = 0; index <= colCount; ++index) {
            realFreeWidth -= coln_gaps[index];
        }

        if ((fixedColnList != null) && (fixedColnList.size() > 0)) {
            for (index = 0; index < fixedColnList.size(); ++index) {
                SpecialColumnInfo colInfo = fixedColnList.get(index);

                if ((colInfo != null) && (colInfo._bFixedWidth)) {
                    // The fixed width scales with the allocation between the cached minimum and
                    // maximum layout widths. Both caches must exist, which layoutContainer ensures
                    // before calling here.
                    int localFixedWidth = colInfo.getActualWidth(allocatedWidth, minLayoutSize.width,
                            maxLayoutSize.width);

                    if (colInfo._colSpan <= 1) {
                        coln_widths[colInfo._colIndex] = localFixedWidth;
                    }

                    else {
                        // A width over several columns is split evenly, and the remainder adds one
                        // pixel each to the leftmost columns: 101 over 3 columns gives 34, 34, 33.
                        int avg = localFixedWidth / colInfo._colSpan;

                        int remain = localFixedWidth % colInfo._colSpan;

                        for (int k = 0; k < colInfo._colSpan; ++k) {
                            coln_widths[colInfo._colIndex + k] = avg;

                            if (k < remain)
                                ++coln_widths[colInfo._colIndex + k];

                        }
                    }

                    totalFixedColWidth += localFixedWidth;

                    usedCol += colInfo._colSpan;

                    // Writing 0 into the stored percentages of fixed columns keeps those columns
                    // out of both the percentage pass and the even split below. The caller's
                    // values for them are overwritten.
                    if ((coln_percents != null) && (colInfo._colIndex < coln_percents.length)) {
                        for (int k = 0; (k < colInfo._colSpan) && ((colInfo._colIndex + k) < coln_percents.length); ++k) {
                            coln_percents[colInfo._colIndex + k] = 0;
                        }
                    }

                }
            }
        }

        realFreeWidth -= totalFixedColWidth;

        // Each share is a percentage of the free width as it stood before this pass, not of what
        // remains, and the pass stops once the shares used reach the free width. With 400 free and
        // 25% and 50%, the columns get 100 and 200, leaving 100.
        if ((realFreeWidth > 0) && (coln_percents != null) && (coln_percents.length > 0)) {
            int uesedWidth = 0;

            for (index = 0; (index < coln_percents.length) && (index < colCount) && (uesedWidth < realFreeWidth); ++index) {
                if ((coln_widths[index] < 0) && (coln_percents[index] > 0) && (coln_percents[index] <= 100)) {
                    coln_widths[index] = (realFreeWidth * coln_percents[index]) / 100;

                    uesedWidth += coln_widths[index];

                    ++usedCol;
                }
            }

            if (uesedWidth > 0) {
                realFreeWidth -= uesedWidth;
            }
        }

        // The rest is divided by the number of columns not yet sized by a fixed width or a
        // percentage. Shares go to columns that are still -1 and have no percentage (a -1 slot or
        // no slot), and the first remain of them get one extra pixel: 302 over 3 gives 101, 101,
        // 100. With no free width left, unsized columns stay -1 until the minimum-width check.
        if ((realFreeWidth > 0) && (usedCol < realColNumber)) {
            int average = (realFreeWidth) / (colCount - usedCol);

            int remain = (realFreeWidth) % (colCount - usedCol);

            int kCount = 0;

            for (index = 0; index < colCount; ++index) {
                if ((coln_widths[index] < 0)
                        && ((coln_percents == null) || (coln_percents.length <= index) || (coln_percents[index] < 0))) {
                    coln_widths[index] = average;

                    if (kCount < remain) {
                        ++coln_widths[index];
                    }

                    ++kCount;
                }
            }
        }

        // Runs after all distribution, so no component ends narrower than its minimum width even
        // when the columns then overflow the allocation.
        finalCheckColumnMinWidths(allocatedWidth, rowCount);

        // Slack is the amount a column is wider than the widest preferred width of its
        // single-column cells. When the combined slack of the first and last columns exceeds 10,
        // half of it moves into the left margin, and each of those columns loses a quarter if its
        // own slack is larger. Example: first column 200 wide with content 150, last 300 with
        // content 250, gives slack 100, left margin +50, widths 175 and 275, and the same total.
        if (centerOnContentWidth) {
            int firstColWidth = getColumnCurrentWidth(0, rowCount);

            int extraWidth = 0;

            if ((firstColWidth > 0) && (coln_widths[0] > firstColWidth)) {
                extraWidth = coln_widths[0] - firstColWidth;
            }

            int lastColWidth = 0;

            if (colCount > 1) {
                lastColWidth = getColumnCurrentWidth(colCount - 1, rowCount);

                if ((lastColWidth > 0) && (coln_widths[colCount - 1] > lastColWidth)) {
                    extraWidth += coln_widths[colCount - 1] - lastColWidth;
                }
            }

            if (extraWidth > 10) {
                int divided = extraWidth / 2;

                int quarter = extraWidth / 4;

                int firstExtra = coln_widths[0] - firstColWidth;

                coln_gaps[0] += divided;

                if ((firstColWidth > 0) && (firstExtra > quarter)) {
                    coln_widths[0] -= quarter;
                }

                int lastExtra = coln_widths[colCount - 1] - lastColWidth;

                if ((lastColWidth > 0) && (lastExtra > quarter)) {
                    coln_widths[colCount - 1] -= quarter;
                }
            }
        }

    }

    /**
     * Widest preferred width among cells that start in this column and span only it, skipping
     * separator rows; 0 if there are none.
     */
    private int getColumnCurrentWidth(int colIndex, int rowCount) {
        int maxWidth = 0;

        for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
            ComponentRow compRow = findComponentRow(rowIndex, _compRowList);

            if ((compRow == null) || ((compRow instanceof SeparatorRow)))
                continue;

            CompInfo compInfo = compRow.getCompInfoByColIndex(colIndex);

            if ((compInfo == null) || (compInfo._colSpan > 1))
                continue;

            int prefWidth = compInfo.getPreferredWidth();

            if (maxWidth < prefWidth)
                maxWidth = prefWidth;
        }

        return maxWidth;
    }

    /**
     * For each row, walks the cells left to right by span to find the one covering colIndex, and
     * takes that cell's minimum width divided by its span. The result is the largest such share; a
     * 90-wide cell over 3 columns counts 30.
     */
    private int getColumnMinWidth(int colIndex, int rowCount) {
        int maxWidth = 0;

        for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
            ComponentRow compRow = findComponentRow(rowIndex, _compRowList);

            if ((compRow == null) || ((compRow instanceof SeparatorRow)))
                continue;

            for (int localCol = 0; localCol <= colIndex;) {
                CompInfo compInfo = compRow.getCompInfoByColIndex(localCol);

                if (compInfo != null) {
                    if ((compInfo._colSpan >= 1) && ((localCol + compInfo._colSpan - 1) >= colIndex)) {
                        int prefWidth = compInfo.getMinWidth() / compInfo._colSpan;

                        if (maxWidth < prefWidth) {
                            maxWidth = prefWidth;
                        }
                    }

                    localCol += compInfo._colSpan;
                }

                else {
                    ++localCol;
                }
            }
        }

        return maxWidth;
    }

    /**
     * Positions every recorded component for the parent's current size. It fills the size caches
     * if needed, skips the pass when the size is unchanged, scales the margins and gaps, computes
     * the columns, then stacks the rows downward from the top margin.
     */
    public void layoutContainer(Container parent) {
        if (parent != container)
            return;

        int rowCount = 1 + getMaxRowIndex();

        int colCount = 1 + getMaxColumnIndex();

        // Both index getters return -1 for a layout with no rows, so a count of 0 means nothing
        // has been registered.
        if ((rowCount == 0) || (colCount == 0))
            return;

        // Both caches serve as scaling bounds below. Once computed here, they change only through
        // later minimumLayoutSize or maximumLayoutSize calls.
        if (maxLayoutSize == null) {
            calculateTotalSize(container, "maxi");
        }

        if (minLayoutSize == null) {
            calculateTotalSize(container, "mini");
        }

        Dimension alloc = parent.getSize();

        // The comparison uses the size before insets. Because invalidateLayout clears nothing,
        // changes to cells or column settings take effect only at the next size change.
        if ((lastUsedParentSize.width == alloc.width) && (lastUsedParentSize.height == alloc.height))
            return;

        lastUsedParentSize.width = alloc.width;

        lastUsedParentSize.height = alloc.height;

        Insets in = parent.getInsets();

        alloc.width -= (in.left + in.right);

        alloc.height -= (in.top + in.bottom);

        // Each margin and gap is interpolated by where the inner size lies between the cached
        // minimum and maximum sizes: widths for the horizontal values, heights for the top margin
        // and row gap. A 4..12 left margin at width 400, between 200 and 600, gives 8.
        int lMargin = (int) leftMargin.getScaledValue(alloc.width, minLayoutSize.width, maxLayoutSize.width);

        int rMargin = (int) rightMarginm.getScaledValue(alloc.width, minLayoutSize.width, maxLayoutSize.width);

        int hGap = (int) colGap.getScaledValue(alloc.width, minLayoutSize.width, maxLayoutSize.width);

        int tMargin = (int) topMargin.getScaledValue(alloc.height, minLayoutSize.height, maxLayoutSize.height);

        int vGap = (int) rowGap.getScaledValue(alloc.height, minLayoutSize.height, maxLayoutSize.height);

        calculateColumnWidths(alloc.width, rowCount, colCount, lMargin, hGap, rMargin);

        int yStart = tMargin;

        // Row indexes that have no row object take no vertical space.
        for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
            ComponentRow compRow = findComponentRow(rowIndex, _compRowList);

            if (compRow == null)
                continue;

            // Space and separator rows advance by their scaled height plus the row gap, and a
            // separator is stretched across the inner width between the two margins.
            if ((compRow instanceof SeparatorRow)) {
                SeparatorRow spaceRow = (SeparatorRow) compRow;

                int height = spaceRow.getRowHeight(alloc.height, minLayoutSize.height, maxLayoutSize.height);

                if (spaceRow._separatorComp != null) {
                    spaceRow._separatorComp.setBounds(lMargin, yStart, alloc.width - (lMargin + rMargin), height);
                }

                yStart += height + vGap;

                continue;
            }

            // A component row without cells is skipped without advancing y.
            if (compRow.getComponentCount() <= 0)
                continue;

            // Only single-row cells set how far y advances, so a multi-row cell extends down over
            // the following rows instead of making this one taller.
            int advanceHeight = compRow.getRowAdvanceHeight(alloc.height, minLayoutSize.height, maxLayoutSize.height,
                    _spaceRows, vGap);

            // getRowAdvanceHeight already returns at least the row's standard height, so this
            // fallback applies only to a row whose standard height is 0.
            if (advanceHeight <= 0)
                advanceHeight = singleLineRowMinHeight;

            for (int index = 0; index < compRow.getComponentCount(); ++index) {
                CompInfo compInfo = compRow.getCompInfoByListIndex(index);

                if ((compInfo != null) && (compInfo._comp != null)) {
                    int xStart = 0;

                    // x is the sum of every gap and width before this column, plus the gap before
                    // the column itself. With widths 100 and 120 and gaps {10, 4, ...}, column 0
                    // starts at 10, column 1 at 114, and a 2-column span is 100 + 4 + 120 = 224
                    // wide.
                    for (int col = 0; col < compInfo._colIndex; ++col) {
                        xStart += coln_gaps[col] + coln_widths[col];
                    }

                    int compWidth = coln_widths[compInfo._colIndex];

                    for (int span = 1; span < compInfo._colSpan; ++span) {
                        compWidth += coln_gaps[compInfo._colIndex + span] + coln_widths[compInfo._colIndex + span];
                    }

                    // The cell height includes the rows it spans, with space rows at their current
                    // scaled height; 0 falls back to the row advance.
                    int compHeight = compInfo.getCompHeight(alloc.height, minLayoutSize.height, maxLayoutSize.height,
                            _spaceRows, vGap);

                    if (compHeight == 0)
                        compHeight = advanceHeight;

                    int yOffset = 0;

                    // A cell shorter than the row is placed by its alignment: JLabel.CENTER (0)
                    // centres it, JLabel.BOTTOM (3) moves it to the bottom, and TOP leaves it at
                    // the row top.
                    if (advanceHeight > compHeight) {
                        if (compInfo._compVertAlign == 0)
                            yOffset = (advanceHeight - compHeight) / 2;

                        else if (compInfo._compVertAlign == 3) {
                            yOffset = advanceHeight - compHeight;
                        }
                    }

                    // The component's minimum width and height win over the computed box, so the
                    // component may reach into the next column or row.
                    int realCompWidth = compWidth;

                    int minWidth = compInfo.getMinWidth();

                    if (realCompWidth < minWidth)
                        realCompWidth = minWidth;

                    int realCompHeight = compHeight;

                    Dimension dmMin = compInfo._comp.getMinimumSize();

                    if ((dmMin != null) && (realCompHeight < dmMin.height)) {
                        realCompHeight = dmMin.height;
                    }

                    compInfo._comp.setBounds(xStart + coln_gaps[compInfo._colIndex], yStart + yOffset, realCompWidth,
                            realCompHeight);
                }
            }

            yStart += advanceHeight + vGap;
        }
    }

    /**
     * Widens columns so each cell's box (its columns plus the inner gaps) reaches the cell's
     * minimum width. A shortfall over several columns is shared with the rounding going to the
     * first column, so 10 over 3 columns adds 4, 3, 3; a shortfall smaller than the span goes
     * entirely to the first column. Rows are visited in order, so later rows see widths already
     * raised by earlier ones.
     */
    void finalCheckColumnMinWidths(int alloc_width, int rowCount) {
        for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
            ComponentRow compRow = findComponentRow(rowIndex, _compRowList);

            if ((compRow == null) || ((compRow instanceof SeparatorRow)))
                continue;

            if (compRow.getComponentCount() <= 0) {
                continue;
            }

            for (int index = 0; index < compRow.getComponentCount(); ++index) {
                CompInfo compInfo = compRow.getCompInfoByListIndex(index);

                if ((compInfo == null) || (compInfo._comp == null) || (compInfo._colSpan < 1)) {
                    continue;
                }

                int compWidth = coln_widths[compInfo._colIndex];

                int span = 1;

                for (span = 1; span < compInfo._colSpan; ++span) {
                    compWidth += coln_gaps[compInfo._colIndex + span] + coln_widths[compInfo._colIndex + span];
                }

                int minWidth = compInfo.getMinWidth();

                if (compWidth >= minWidth)
                    continue;

                int diff = minWidth - compWidth;

                if ((compInfo._colSpan > 1) && (diff >= compInfo._colSpan)) {
                    int diffAvg = diff / compInfo._colSpan;

                    coln_widths[compInfo._colIndex] += (diff - diffAvg * (compInfo._colSpan - 1));

                    for (span = 1; span < compInfo._colSpan; ++span) {
                        coln_widths[compInfo._colIndex + span] += diffAvg;

                    }

                }

                else {
                    coln_widths[compInfo._colIndex] += diff;
                }
            }
        }
    }

    /**
     * Recomputes the minimum total, which also replaces the cached minLayoutSize used as the lower
     * scaling bound, then adds the parent's insets.
     */
    public Dimension minimumLayoutSize(Container parent) {
        Dimension size = null;

        synchronized (this) {
            checkContainer(parent);

            size = calculateTotalSize(parent, "mini");

            if ((size != null) && (parent != null)) {
                Insets in = parent.getInsets();

                if (in != null) {
                    size.width = Math.min(size.width + in.left + in.right, Integer.MAX_VALUE);

                    size.height = Math.min(size.height + in.top + in.bottom, Integer.MAX_VALUE);
                }
            }

        }

        return size;
    }

    /**
     * The preferred size is not cached; each call recomputes it from the rows and adds the insets.
     */
    public Dimension preferredLayoutSize(Container parent) {
        Dimension size = null;

        synchronized (this) {
            checkContainer(parent);

            size = calculateTotalSize(parent, "preferred");

            if ((size != null) && (parent != null)) {
                Insets in = parent.getInsets();

                if (in != null) {
                    size.width = Math.min(size.width + in.left + in.right, Integer.MAX_VALUE);

                    size.height = Math.min(size.height + in.top + in.bottom, Integer.MAX_VALUE);

                }
            }

        }

        return size;
    }

    /**
     * Any parent other than the bound container, including a null one when a container was given,
     * is rejected with AWTError.
     */
    protected void checkContainer(Container parent) {
        if (container != parent) {
            throw new AWTError("TabularLayout can not be shared.");

        }
    }

    /**
     * The context, compared ignoring case, picks "mini", "maxi" or "preferred"; any other value or
     * null returns null. Width is the widest single row, taken as the sum of its cells' widths
     * with one gap between each pair, so columns are not aligned across rows. Height sums the rows
     * and gaps. The first two cases also store their result in the matching cache.
     */
    protected synchronized Dimension calculateTotalSize(Container parent, String context) {
        Dimension size = null;

        int minTotalWidth = 0;

        int minTotalHeight = 0;

        int rowCount = 1 + getMaxRowIndex();

        if ((context != null) && (context.compareToIgnoreCase("mini") == 0)) {
            int lMargin = (int) leftMargin.getMinValue();

            int rMargin = (int) rightMarginm.getMinValue();

            int hGap = (int) colGap.getMinValue();

            int tMargin = (int) topMargin.getMinValue();

            int vGap = (int) rowGap.getMinValue();

            for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                ComponentRow compRow = findComponentRow(rowIndex, _compRowList);

                if (compRow == null)
                    continue;

                int minWidth = compRow.getRowMinWidth(hGap);

                if (minTotalWidth < minWidth)
                    minTotalWidth = minWidth;

                int minHeight = compRow.getRowMinHeight(_spaceRows, vGap);

                // Each row adds its height and one gap, so the minimum total keeps a gap after the
                // last row. Top 2 with rows of 20 and 24 and gap 3 gives 2 + 23 + 27 = 52.
                minTotalHeight += (minHeight + vGap);
            }

            minTotalWidth += (lMargin + rMargin);

            minTotalHeight += tMargin;

            minLayoutSize = new Dimension(minTotalWidth, minTotalHeight);

            size = minLayoutSize;

        }

        else if ((context != null) && (context.compareToIgnoreCase("maxi") == 0)) {
            int lMargin = (int) leftMargin.getMaxValue();

            int rMargin = (int) rightMarginm.getMaxValue();

            int hGap = (int) colGap.getMaxValue();

            int tMargin = (int) topMargin.getMaxValue();

            int vGap = (int) rowGap.getMaxValue();

            for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                ComponentRow compRow = findComponentRow(rowIndex, _compRowList);

                if (compRow == null)
                    continue;

                int minWidth = compRow.getRowMaxWidth(hGap);

                if (minTotalWidth < minWidth)
                    minTotalWidth = minWidth;

                // Row maximum heights ignore row spans; the two totals are then capped to the
                // screen size measured by the constructor.
                int minHeight = compRow.getRowMaxHeight();

                minTotalHeight += (minHeight + vGap);

            }

            minTotalWidth += (lMargin + rMargin);

            minTotalHeight += tMargin;

            if (minTotalWidth > SYS_SCREEN_WITH)
                minTotalWidth = SYS_SCREEN_WITH;

            if (minTotalHeight > SYS_SCREEN_HEIGHT)
                minTotalHeight = SYS_SCREEN_HEIGHT;

            maxLayoutSize = new Dimension(minTotalWidth, minTotalHeight);

            size = maxLayoutSize;

        }

        else if ((context != null) && (context.compareToIgnoreCase("preferred") == 0)) {
            int lMargin = (int) leftMargin.getPreferredValue();

            int rMargin = (int) rightMarginm.getPreferredValue();

            int hGap = (int) colGap.getPreferredValue();

            int tMargin = (int) topMargin.getPreferredValue();

            int vGap = (int) rowGap.getPreferredValue();

            // Starts at the top margin and removes the last gap at the end: top 5 with rows of 20
            // and 30 and gap 4 gives 5 + 24 + 34 - 4 = 59.
            minTotalHeight = tMargin;

            for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                ComponentRow compRow = findComponentRow(rowIndex, _compRowList);

                if (compRow == null)
                    continue;

                int rowWidth = compRow.getRowPreferredWidth(hGap);

                if (minTotalWidth < rowWidth)
                    minTotalWidth = rowWidth;

                int rowHeight = compRow.getRowPreferredHeight(_spaceRows, vGap);

                minTotalHeight += (rowHeight + vGap);

            }

            minTotalWidth += (lMargin + rMargin);

            minTotalHeight -= vGap;

            size = new Dimension(minTotalWidth, minTotalHeight);

        }

        return size;

    }

    /**
     * Refreshes the cached maxLayoutSize, the upper scaling bound, and adds the parent's insets.
     */
    public Dimension maximumLayoutSize(Container parent) {
        Dimension size = null;

        synchronized (this) {
            checkContainer(parent);

            size = calculateTotalSize(parent, "maxi");
        }

        Insets in = parent.getInsets();

        size.width = Math.min(size.width + in.left + in.right, Integer.MAX_VALUE);

        size.height = Math.min(size.height + in.top + in.bottom, Integer.MAX_VALUE);

        return size;

    }

    /**
     * Constraint-based adding is not used; cells are registered through addComponent and
     * addComponentAt.
     */
    public void addLayoutComponent(Component comp, Object constraints) {
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    /**
     * Horizontally centred and top-aligned when placed by an enclosing layout that reads these
     * values.
     */
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.0f;
    }

    /**
     * Nothing is cleared here: the cached sizes, the computed columns and the last parent size all
     * persist.
     */
    public void invalidateLayout(Container target) {
    }

    /**
     * Removing a component from the container leaves its cell recorded in its row.
     */
    public void removeLayoutComponent(Component comp) {
    }

    /**
     * Appends the component in the next free column of the row, creating the row if needed; a
     * negative rowIndex starts a new row after the last one. Returns the column used. The standard
     * row height is updated first so that a newly created row picks it up.
     */
    public int addComponent(int rowIndex, Component comp) {
        checkRowMinHeight(comp);

        ComponentRow compRow = getComponentRow(rowIndex);

        return compRow.addComponent(comp, 1, 1);
    }

    /**
     * Like the two-argument form, with a column span that is clamped to at least 1.
     */
    public int addComponent(int rowIndex, Component comp, int colSpan) {
        checkRowMinHeight(comp);

        ComponentRow compRow = getComponentRow(rowIndex);

        return compRow.addComponent(comp, colSpan, 1);
    }

    /**
     * Like the two-argument form with both spans; a row span above 1 creates placeholder cells in
     * the rows below.
     */
    public int addComponent(int rowIndex, Component comp, int colSpan, int rowSpan) {
        checkRowMinHeight(comp);

        ComponentRow compRow = getComponentRow(rowIndex);

        return compRow.addComponent(comp, colSpan, rowSpan);
    }

    /**
     * Places the component at a given column, replacing any cell that starts there and removing
     * that cell's old component from the container.
     */
    public int addComponentAt(int rowIndex, int colIndex, Component comp) {
        checkRowMinHeight(comp);
        
        ComponentRow compRow = getComponentRow(rowIndex);

        return compRow.addComponentAt(colIndex, comp, 1, 1);

    }

    public int addComponentAt(int rowIndex, int colIndex, Component comp, int colSpan) {
        checkRowMinHeight(comp);

        ComponentRow compRow = getComponentRow(rowIndex);

        return compRow.addComponentAt(colIndex, comp, colSpan, 1);
    }

    public int addComponentAt(int rowIndex, int colIndex, Component comp, int colSpan, int rowSpan) {
        checkRowMinHeight(comp);

        ComponentRow compRow = getComponentRow(rowIndex);

        return compRow.addComponentAt(colIndex, comp, colSpan, rowSpan);
    }

    /**
     * Only positive values take effect. The value becomes the layout-wide row height, is applied
     * to every existing non-separator row, and stops checkRowMinHeight from changing it. Cells
     * already added keep the height they captured.
     */
    public void setStandardRowMinHeight(int minRowHeight) {
        if (minRowHeight > 0) {
            singleLineRowMinHeight = minRowHeight;

            singleMinRowHeightManuallySet = true;

            for (ComponentRow compRow : _compRowList) {
                if (!(compRow instanceof SeparatorRow))
                    compRow.setRowMinHeight(singleLineRowMinHeight);
            }

        }

    }

    /**
     * Creates a panel that lines up components from its left and right edges, suitable as a single
     * grid cell.
     */
    public static PlaceHolderPane createPlaceHolderPane(int horiGap) {
        return new PlaceHolderPane(horiGap);
    }

    /**
     * Grows the layout-wide standard row height from single-line components. Labels, text fields
     * and checkboxes (AWT or Swing) raise it to their preferred height, or to the text height of a
     * sample string plus 2 when that height is missing or 0. Any other component only sets it
     * while it is still 0. Existing rows keep their value; only rows created afterwards use the
     * new one.
     */
    private void checkRowMinHeight(Component comp) {
        if (singleMinRowHeightManuallySet &&(singleLineRowMinHeight > 0)) {
            return;
        }
        
        if ( (comp instanceof JLabel) || (comp instanceof Label) || (comp instanceof JTextField) || 
                (comp instanceof TextField) || (comp instanceof JCheckBox) || (comp instanceof Checkbox) ) {
            Dimension dmSize = comp.getPreferredSize();
            
            if (dmSize != null && dmSize.height > 0) {
                if ( singleLineRowMinHeight <  dmSize.height) {
                    singleLineRowMinHeight = dmSize.height;
                }
            }
            
            else {
                int tempHeight = GraphicsUtilities.getTextHeight("ABCD", comp.getFont() ) + 2;
            
                if ( singleLineRowMinHeight < tempHeight ) {
                    singleLineRowMinHeight = GraphicsUtilities.getTextHeight("ABCD", comp.getFont() ) + 2;
                }
            }
            
             return;
            
        } 
        
        if (singleLineRowMinHeight == 0 ) {
            if (comp.getFont() != null) {
                
                 int tempHeight = GraphicsUtilities.getTextHeight("ABCD", comp.getFont() ) + 2;
            
                 if ( singleLineRowMinHeight < tempHeight ) {
                    singleLineRowMinHeight = GraphicsUtilities.getTextHeight("ABCD", comp.getFont() ) + 2;
                 }
            }
        }
        
        return;
    }

    
    /**
     * Inserts the row keeping ascending rowIndex and returns the position used, or -1 for a null
     * list. Appending is the fast path. Otherwise it walks back to the last row with a smaller
     * index and inserts after it, so a duplicate index lands before the existing row. [0, 2, 5]
     * with 3 inserted becomes [0, 2, 3, 5] and returns 2.
     */
    private static int addToCompRowList(ComponentRow compRow, List<ComponentRow> rowList) {
        if ( rowList == null ) {
            return -1;
        }

        if ( rowList.size() == 0 ) {
            rowList.add(compRow);
            return 0;
        }

        int index = rowList.size() - 1;

        ComponentRow localComp = rowList.get(index);

        if ( localComp.rowIndex < compRow.rowIndex ) {
            rowList.add(compRow);

            return (index + 1);
        }        

        else {
            while (index >= 0) {
                if (localComp.rowIndex < compRow.rowIndex) {
                    break;
                }

                --index;

                if (index >= 0) {
                    localComp = rowList.get(index);
                }
            }
        }

        rowList.add(index + 1, compRow);
        
        return (index + 1);         
    }

    
    /**
     * Returns the row with this index, creating and inserting it when missing. A negative index
     * means one past the current maximum row index, counting rows covered by spans.
     */
    private ComponentRow getComponentRow(int rowIndex) {
        
        if (rowIndex < 0 ) {
            rowIndex = 1 + getMaxRowIndex();
        }

        ComponentRow compRow = findComponentRow(rowIndex, _compRowList);

        if ( compRow == null ) {
            // A new row takes the current standard height, so checkRowMinHeight must run before
            // this when a component is being added.
            compRow = new ComponentRow(rowIndex, singleLineRowMinHeight, container, _compRowList) ;
            
            addToCompRowList(compRow, _compRowList);
        }

        return compRow;
    }

    /**
     * Appends a blank row after the last row. Its three heights are sorted like the gaps, with the
     * middle one as preferred, and the height is scaled by the parent's height. The row is also
     * listed in _spaceRows so cells spanning across it count its height. Returns the row index.
     */
    public int addSpaceRow(int height, int sizeOption, int minHeight, int maxHeight) {
        int rowIndex = 1 + getMaxRowIndex();

        SeparatorRow spaceRow = new SeparatorRow(rowIndex, height, minHeight, maxHeight);

        addToCompRowList(spaceRow, _compRowList);

        if (_spaceRows == null) {
            _spaceRows = new ArrayList<ComponentRow>() ;
        }
         
        _spaceRows.add(spaceRow);

        return rowIndex;
    }

    /**
     * Creates the row if needed; names are matched later by getRowIndex.
     */
    public void setRowName(int rowIndex, String rowName) {
        ComponentRow compRow = getComponentRow(rowIndex);

        compRow.setRowName(rowName);
    }

    /**
     * Returns the index of the first row, in ascending order, whose name matches ignoring case.
     * Returns -1 for a null or empty name or when nothing matches.
     */
    public int getRowIndex(String rowName) {
        if (rowName == null || rowName.isEmpty()) {
            return -1;
        }

        for (ComponentRow compRow : _compRowList) {
            if (!compRow.rowName.isEmpty()) {
                if (compRow.rowName.equalsIgnoreCase(rowName)) {
                    return compRow.rowIndex;
                }
            }
        }

        return -1;
    }

    /**
     * Fixed-height variant: the minimum, preferred and maximum heights all equal height.
     */
    public int addSpaceRow(int height) {
        int rowIndex = 1 + getMaxRowIndex();

        SeparatorRow spaceRow = new SeparatorRow(rowIndex, height, height, height);

        addToCompRowList(spaceRow, _compRowList);

        if (_spaceRows == null) {
            _spaceRows = new ArrayList<ComponentRow>() ;
        }
         
        _spaceRows.add(spaceRow);

        return rowIndex;
    }

    /**
     * Appends a row holding a horizontal separator, adds the separator to the container, and uses
     * its preferred height as the fixed row height. A null argument is replaced by a new
     * JSeparator, which is horizontal. A vertical separator is not added, and -1 is returned.
     */
    public int addSeparatorRow(JSeparator separator) {
        if (separator == null) {
            separator = new JSeparator();
        }

        int rowIndex = -1;

        if (separator != null) {
            if (separator.getOrientation() == JSeparator.HORIZONTAL) {
                rowIndex = 1 + getMaxRowIndex();

                SeparatorRow spaceRow = new SeparatorRow(rowIndex, separator);

                if (container != null) {
                    container.add(separator);
                }

                addToCompRowList(spaceRow, _compRowList);

                if (_spaceRows == null) {
                    _spaceRows = new ArrayList<ComponentRow>() ;
                }
                
                _spaceRows.add(spaceRow);
            }
        }

        return rowIndex;
    }

    /**
     * A fixed width with no scaling range.
     */
    public void setColumnWidth(int colIndex, int repferredWidth) {
        setColumnWidth(colIndex, repferredWidth, repferredWidth, repferredWidth);
    }

    /**
     * Applies the alignment to every single-column cell starting at colIndex. The value goes
     * unchanged to each component's own setter, so Swing types read it as a SwingConstants value
     * and java.awt.Label reads it as a Label constant. Other component types are left alone.
     */
    public void setColumnTextHoriAlign(int colIndex, int alignment) {
        for (ComponentRow compRow : _compRowList) {
            if ((compRow == null) || (compRow.getComponentCount() <= 0)) {
                continue;
            }

            CompInfo compInfo = compRow.getCompInfoByColIndex(colIndex);

            if ((compInfo != null) && (compInfo._comp != null) && (compInfo._colSpan == 1 )) {
                setComponentTextAlign(compInfo._comp, alignment);
            }
        }
    }

    /**
     * The cell must start at colIndex. Only JLabel.CENTER, TOP and BOTTOM are accepted; other
     * values leave the alignment as it was.
     */
    public void setCellVertAlign(int rowIndex, int colIndex, int alignment) {
        ComponentRow compRow = findComponentRow(rowIndex, _compRowList);

        if (compRow != null) {
            CompInfo compInfo = compRow.getCompInfoByColIndex(colIndex);

            if (compInfo != null) {
                compInfo.setCompVertAlignment(alignment);
            }
        }
    }

    static void setComponentTextAlign(Component comp, int alignment) {
        if (comp != null) {
            if (comp instanceof JLabel) {
                JLabel label = (JLabel) comp;

                label.setHorizontalAlignment(alignment);
            }

            else if (comp instanceof Label) {
                Label label = (Label) comp;

                label.setAlignment(alignment);
            }

            else if (comp instanceof JTextField) {
                JTextField field = (JTextField) comp;

                field.setHorizontalAlignment(alignment);
            }

            else if (comp instanceof JButton) {
                JButton btn = (JButton) comp;

                btn.setHorizontalAlignment(alignment);
            }

            else if (comp instanceof JCheckBox) {
                JCheckBox btn = (JCheckBox) comp;

                btn.setHorizontalAlignment(alignment);
            }

        }

    }

    /**
     * Raises the component's minimum width to fit its text plus the margin on both sides, and
     * never lowers it. Returns the resulting minimum width, or 0 for a null component. The margin
     * is doubled with a floor of 4, and the text width is the larger of the component's own text
     * and the optional sample text in the chosen font. Margin 5 with 80-pixel text gives a minimum
     * of 90.
     */
    public static int setComponentFitContentWidth(Component comp, int horiMargin, Font withFont, String possibleText) {

        if (comp != null) {
            horiMargin *= 2;

            if ( withFont == null ) {
                withFont = comp.getFont();
            }

            if ( horiMargin < 4 ) {
                horiMargin = 4;
            }

            Dimension minSize = comp.getMinimumSize();

            int txtWidth1 = 0;

            if ( possibleText != null && !possibleText.isEmpty() ) {
                txtWidth1 = GraphicsUtilities.getTextWidth(possibleText, withFont);
            }

            int txtWidth = GraphicsUtilities.getComponentTextWidth(comp, withFont);

            if (txtWidth < txtWidth1) { 
                txtWidth = txtWidth1;
            }

            if (minSize.width < (txtWidth + horiMargin)) {
                minSize.width = txtWidth + horiMargin;

                comp.setMinimumSize(minSize);
            }

            return minSize.width;
        }
        
        return 0;
    }

    /**
     * Marks the column fixed-width with a scaled width whose values are sorted like the gaps. The
     * width covers as many columns as the narrowest span among cells that start at this column at
     * the time of the call, and calculateColumnWidths splits it across them. Cells added later do
     * not change that span.
     */
    public void setColumnWidth(int colIndex, int repferredWidth, int minWidth, int maxWidth) {
        
        if (fixedColnList == null) {
            fixedColnList = new ArrayList<SpecialColumnInfo>();
        }
        
        SpecialColumnInfo colInfo = getSpecialColumnInfo(colIndex);
        
        if (colInfo == null) {
            colInfo = new SpecialColumnInfo(colIndex, repferredWidth, minWidth, maxWidth, true);

            fixedColnList.add(colInfo);
        }
        
        else {
            colInfo._bFixedWidth = true;

            colInfo.setWidth(repferredWidth, minWidth, maxWidth);
        }

        int minSpan = getMinColSpanOfCol(colIndex, _compRowList);
        
        colInfo._colSpan = Math.max(1, minSpan);
    }

    /**
     * Preferred (middle) width of the column's entry; 0 when the column has no entry or only
     * margins.
     */
    public int getFixedColumnWidth(int colIndex) {
        SpecialColumnInfo colInfo = getSpecialColumnInfo(colIndex);

        if (colInfo != null) {
            return colInfo.getActualWidth();
        }

        return 0;
    }

    /**
     * Fixes the column at the widest text among its single-column cells, plus width_padded, with
     * no scaling range. Only cells present at the time of the call are measured, and a cell
     * without a font is measured with the container's font.
     */
    public void setColumnWidthFitText(int colIndex, int width_padded) {
        if (fixedColnList == null) {
            fixedColnList = new ArrayList<SpecialColumnInfo>();
        }

        int maxTextWidth = 0;

        for (ComponentRow compRow : _compRowList) {
            if ((compRow == null) || (compRow.getComponentCount() <= 0)) {
                continue;
            }

            CompInfo compInfo = compRow.getCompInfoByColIndex(colIndex);

            if ((compInfo != null) && (compInfo._comp != null) && (compInfo._colSpan == 1)) {
                Font font = compInfo._comp.getFont();

                if (font == null) {
                    font = container.getFont();
                }

                int textWidth = GraphicsUtilities.getComponentTextWidth(compInfo._comp, font);

                if (maxTextWidth < textWidth) {
                    maxTextWidth = textWidth;
                }
            }
        }

        maxTextWidth += width_padded;

        SpecialColumnInfo colInfo = getSpecialColumnInfo(colIndex);

        if (colInfo == null) {
            colInfo = new SpecialColumnInfo(colIndex, maxTextWidth, true);

            fixedColnList.add(colInfo);
        }

        else {
            colInfo._bFixedWidth = true;

            colInfo.setWidth(maxTextWidth, maxTextWidth, maxTextWidth);
        }

        int minSpan = getMinColSpanOfCol(colIndex, _compRowList);

        colInfo._colSpan = Math.max(1, minSpan);
    }

    /**
     * Adds extra, unscaled space before and after the column without fixing its width.
     * calculateColumnWidths adds these to the neighbouring gap slots.
     */
    public void setColumnMargins(int colIndex, int leftMargin, int rightMargin) {
        if (fixedColnList == null) {
            fixedColnList = new ArrayList<SpecialColumnInfo>();
        }

        SpecialColumnInfo colInfo = getSpecialColumnInfo(colIndex);

        if (colInfo == null) {
            colInfo = new SpecialColumnInfo(colIndex, leftMargin, rightMargin);

            fixedColnList.add(colInfo);
        }

        else {
            colInfo.setMargins(leftMargin, rightMargin);
        }

        int minSpan = getMinColSpanOfCol(colIndex, _compRowList);

        colInfo._colSpan = Math.max(1, minSpan);
    }

    /**
     * Entry for exactly this column index, or null.
     */
    SpecialColumnInfo getSpecialColumnInfo(int colIndex) {
        if (fixedColnList != null) {
            for (SpecialColumnInfo colInfo : fixedColnList) {
                if (colInfo._colIndex == colIndex) {
                    return colInfo;
                }
            }

        }

        return null;
    }

    /**
     * Largest row index reached by any row or by the rows its cells span; -1 when no row exists. A
     * row at index 2 holding a cell with rowSpan 3 gives 4.
     */
    public int getMaxRowIndex() {
        if ((_compRowList == null) || (_compRowList.size() == 0)) {
            return -1;
        }

        int maxRowIndex = 0;

        for (ComponentRow compRow : _compRowList) {
            int rowIndex = compRow.getMaxRowIndex();

            if (maxRowIndex < rowIndex) {
                maxRowIndex = rowIndex;
            }
        }

        return maxRowIndex;
    }

    /**
     * Largest column index covered by any cell, counting spans. Returns -1 when there are no rows,
     * and 0 when rows exist but none has cells.
     */
    public int getMaxColumnIndex() {
        if ((_compRowList == null) || (_compRowList.size() == 0)) {
            return -1;
        }

        int maxColIndex = 0;

        for (ComponentRow compRow : _compRowList) {
            int colIndex = compRow.getMaxColumnIndex();

            if (maxColIndex < colIndex) {
                maxColIndex = colIndex;
            }
        }

        return maxColIndex;
    }

    /**
     * One grid row. It holds its cells, at most one starting at each column, and a standard line
     * height that bounds its heights from below. It also keeps the container to add components to
     * and the whole row list, so that a multi-row cell can create the rows below it.
     */
    private static class ComponentRow {
        protected int rowIndex = 0;

        /**
         * Largest row span among the cells; recorded but not read by the height methods shown.
         */
        protected int maxRowSpan = 1;

        /**
         * Smallest row span. Spans are clamped to at least 1, so this stays 1 and
         * getRowAdvanceHeight counts only single-row cells.
         */
        protected int minRowSpan = 1;

        /**
         * Standard line height, passed to each new cell and to rows created for spans.
         */
        protected int singleLineHeight = 0;

        protected String rowName = "";

        protected List<CompInfo> compsInRow = null;

        protected final Container parentContainer;

        protected final List<ComponentRow> wholeCompRowList;

        protected ComponentRow(int rowIndex, int minRowHeight, Container parentComp, List<ComponentRow> wholeList) {
            this.rowIndex = rowIndex;

            parentContainer = parentComp;

            wholeCompRowList = wholeList;
            
            singleLineHeight = minRowHeight;
        }

        protected void setRowMinHeight(int rowHeight) {
            singleLineHeight =  Math.max(0, rowHeight);
        }

        protected void setRowName(String rowName) {
            this.rowName = rowName;
        }

        /**
         * Adds a cell record without touching the container, first dropping any other cell that
         * starts at the same column. Used for placeholders under multi-row cells.
         */
        protected void addComponentInfo(CompInfo compInfo) {
            if (compsInRow == null) {
                compsInRow = new ArrayList<CompInfo>() ;
            } 
            
            else if (compsInRow.size() > 0) {
                CompInfo compInfoLocal = getCompInfoByColIndex(compInfo._colIndex);

                if ((compInfoLocal != null) && (compInfoLocal != compInfo)) {
                    compsInRow.remove(compInfoLocal);
                }
            }

            compsInRow.add(compInfo);

            if (maxRowSpan < compInfo._rowSpan) {
                maxRowSpan = compInfo._rowSpan;
            }

            if (minRowSpan > compInfo._rowSpan) {
                minRowSpan = compInfo._rowSpan;
            }
        }

        protected int getMinColSpan() {
            int minColSpan = 1;

            if ((compsInRow != null) && (compsInRow.size() > 0)) {
                for (CompInfo compInfo : compsInRow) {
                    if (compInfo._colSpan > 0) {
                        if (minColSpan > compInfo._colSpan) {
                            minColSpan = compInfo._colSpan;
                        }
                    }
                }
            }

            return minColSpan;
        }

        /**
         * The next column is one past the last column any cell covers: cells at 0 spanning 2 and
         * at 2 give column 3.
         */
        protected int addComponent(Component comp, int colSpan, int rowSpan) {
            int colIndex = 1 + getMaxColumnIndex();

            addComponentAt(colIndex, comp, colSpan, rowSpan);

            return colIndex;
        }

        /**
         * True when comp is one of the container's direct children, compared by identity.
         */
        static boolean isImmediateChild(Container container, Component comp) {
            Component[] comps = container.getComponents();

            if ((comps != null) && (comps.length > 0)) {
                for (int index = 0; index < comps.length; ++index) {
                    if (comp == comps[index]) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Clamps both spans to at least 1, adds the component to the container, and replaces any
         * cell starting at colIndex. The old component is removed from the container unless it is
         * the same one. A cell covering several rows adds a placeholder at the same column in each
         * further row, creating rows as needed, unless a cell already starts there.
         */
        public int addComponentAt(int colIndex, Component comp, int colSpan, int rowSpan) {
            
            if (colSpan < 1) {
                colSpan = 1;
            }
            
            if (rowSpan < 1) {
                rowSpan = 1;
            } 

            if (maxRowSpan < rowSpan ) {
                maxRowSpan = rowSpan ;
            }

            if (minRowSpan > rowSpan ) {
                minRowSpan = rowSpan ;
            }
            
            if (parentContainer != null) {
                // Adding before the old cell is removed means that re-placing the same component
                // at the same column keeps it in the container.
                parentContainer.add(comp);
            }

            CompInfo compInfoTemp ;
            
            if (compsInRow == null) {
                compsInRow = new ArrayList<CompInfo>();
            }
            
            else  {
                compInfoTemp = getCompInfoByColIndex(colIndex);

                if (compInfoTemp != null) {
                    compsInRow.remove(compInfoTemp);

                    if ((parentContainer != null) && (compInfoTemp._comp != null) && (compInfoTemp._comp != comp)) {
                        parentContainer.remove(compInfoTemp._comp);
                    }
                }
            }

            CompInfo compInfo = new CompInfo(comp, rowIndex, colIndex, colSpan, rowSpan, singleLineHeight);

            compsInRow.add(compInfo);

            if ((rowSpan > 1) && (comp != null) && (wholeCompRowList != null)) {
                Dimension prefSize = comp.getPreferredSize();

                Dimension minSize = comp.getMinimumSize();

                Dimension maxSize = comp.getMaximumSize();

                int lastRow = rowIndex + rowSpan;

                ComponentRow compRow ;

                CompInfo compInfoLocal ;
                                
                for (int kRow = rowIndex + 1; kRow < lastRow; ++kRow) {
                    compRow = findComponentRow(kRow, wholeCompRowList);

                    if ( compRow == null ) {
                        compRow = new ComponentRow(kRow, singleLineHeight, parentContainer, wholeCompRowList);

                        addToCompRowList(compRow, wholeCompRowList);
                    }

                    compInfoLocal = compRow.getCompInfoByColIndex(colIndex);

                    if (compInfoLocal == null) {
                        // The placeholder spans the same columns and carries the spanning
                        // component's preferred height and its preferred, minimum and maximum
                        // widths, so the rows below measure as occupied.
                        compInfoLocal = new EmptyCellCompInfo(kRow, colIndex, colSpan, prefSize.height, prefSize.width,
                                minSize.width, maxSize.width);

                        compRow.addComponentInfo(compInfoLocal);
                    }
                }
            }

            return colIndex;
        }

        /**
         * Largest minimum height among the cells, counting the rows each spans, and at least the
         * standard line height; 0 for a row without cells.
         */
        protected int getRowMinHeight(List<ComponentRow> spaceRows, int vGap) {
            if ((compsInRow == null) || (compsInRow.size() == 0)) {
                return 0;
            }

            int minHeight = 0;

            for (CompInfo compInfo : compsInRow) {
                int compHeight = compInfo.getMinHeight(spaceRows, vGap);

                if ((minHeight <= 0) || (compHeight > minHeight)) {
                    minHeight = compHeight;
                }
            }

            return Math.max(singleLineHeight, minHeight);
        }

        /**
         * Largest capped maximum height among the cells, ignoring spans, and at least the line
         * height.
         */
        protected int getRowMaxHeight() {
            if ((compsInRow == null) || (compsInRow.size() == 0)) {
                return 0;
            }

            int maxHeight = 0;

            for (CompInfo comp : compsInRow) {
                int compHeight = comp.getMaxHeight();

                if (compHeight > maxHeight) {
                    maxHeight = compHeight;
                }
            }

            return Math.max(maxHeight, singleLineHeight);

        }

        /**
         * Largest preferred height among the cells, counting spans, and at least the line height.
         */
        protected int getRowPreferredHeight(List<ComponentRow> spaceRows, int vGap) {
            if ((compsInRow == null) || (compsInRow.size() == 0)) {
                return 0;
            }

            int maxHeight = 0;

            for (CompInfo compInfo : compsInRow) {
                int compHeight = compInfo.getPreferredHeight(spaceRows, vGap);

                if (maxHeight < compHeight) {
                    maxHeight = compHeight;
                }
            }

            return Math.max(maxHeight, singleLineHeight);

        }

        /**
         * Distance the layout moves down after this row: the tallest single-row cell at the
         * current scale, and at least the line height.
         */
        protected int getRowAdvanceHeight(int currHeight, int minHeight, int maxHeight, List<ComponentRow> spaceRows,
                int vGap) {
            if ((compsInRow == null) || (compsInRow.size() == 0)) {
                return 0;
            }

            int advanceHeight = 0;

            for (CompInfo compInfo : compsInRow) {
                if (compInfo._rowSpan <= minRowSpan) {
                    int compHeight = compInfo.getCompHeight(currHeight, minHeight, maxHeight, spaceRows, vGap);

                    if (advanceHeight < compHeight) {
                        advanceHeight = compHeight;
                    }
                }
            }

            return Math.max(advanceHeight, singleLineHeight);
        }

        /**
         * Sum of the cells' minimum widths with one gap between each pair; cells of 50 and 70 with
         * gap 4 give 124. Placeholder cells count too.
         */
        protected int getRowMinWidth(int hGap) {
            if ((compsInRow == null) || (compsInRow.size() == 0)) {
                return 0;
            }

            int totalWidth = 0;

            for (CompInfo comp : compsInRow) {
                totalWidth += (comp.getMinWidth() + hGap);
            }

            if (totalWidth > 0) {
                totalWidth -= hGap;
            }

            return totalWidth;
        }

        /**
         * Same sum using each cell's capped maximum width.
         */
        protected int getRowMaxWidth(int hGap) {
            if ((compsInRow == null) || (compsInRow.size() == 0)) {
                return 0;
            }

            int totalWidth = 0;

            for (CompInfo comp : compsInRow) {
                totalWidth += (comp.getMaxWidth() + hGap);
            }

            if (totalWidth > 0) {
                totalWidth -= hGap;
            }

            return totalWidth;
        }

        /**
         * Same sum using each cell's preferred width.
         */
        protected int getRowPreferredWidth(int hGap) {
            if ((compsInRow == null) || (compsInRow.size() == 0)) {
                return 0;
            }

            int totalWidth = 0;

            for (CompInfo comp : compsInRow) {
                totalWidth += (comp.getPreferredWidth() + hGap);
            }

            if (totalWidth > 0) {
                totalWidth -= hGap;
            }

            return totalWidth;
        }

        /**
         * Last row reached by any cell (rowIndex + rowSpan - 1); for a row without cells, its own
         * index.
         */
        protected int getMaxRowIndex() {
            if ((compsInRow == null) || (compsInRow.size() == 0)) {
                return rowIndex;
            }

            int maxRowIndex = 0;

            for (CompInfo comp : compsInRow) {
                int index = (comp._rowIndex + comp._rowSpan - 1);

                if (maxRowIndex < index) {
                    maxRowIndex = index;
                }
            }

            return maxRowIndex;
        }

        /**
         * Last column covered by any cell (colIndex + colSpan - 1), or -1 without cells.
         */
        protected int getMaxColumnIndex() {
            if ((compsInRow == null) || (compsInRow.size() == 0)) {
                return -1;
            }

            int maxColIndex = -1;

            for (CompInfo comp : compsInRow) {
                int index = (comp._colIndex + comp._colSpan - 1);

                if (maxColIndex < index)
                    maxColIndex = index;
            }

            return maxColIndex;
        }

        /**
         * Matches only a cell that starts at colIndex, not one spanning over it. Returns null for
         * a negative index or a row without cells.
         */
        protected CompInfo getCompInfoByColIndex(int colIndex) {
            if ((colIndex >= 0) && (compsInRow != null) && (compsInRow.size() != 0)) {
                for (CompInfo comp : compsInRow) {
                    if (comp._colIndex == colIndex)
                        return comp;
                }

                return null;
            }

            return null;
        }

        protected int getComponentCount() {
            return (compsInRow == null) ? 0 : compsInRow.size();
        }

        /**
         * Cell by list position, which follows insertion order rather than column order; null when
         * out of range.
         */
        protected CompInfo getCompInfoByListIndex(int index) {
            if ((index >= 0) && (compsInRow != null) && (compsInRow.size() != 0) && (index < compsInRow.size()))
                return compsInRow.get(index);

            return null;
        }
    }

    /**
     * One cell: the component, its position and spans, and two heights captured at creation,
     * namely the cell's own line height and the row's standard height used for each further
     * spanned row.
     */
    private static class CompInfo {
        protected Component _comp = null;

        protected int _rowIndex = -1;

        protected int _colIndex = -1;

        protected int _rowSpan = 1;

        protected int _colSpan = 1;

        /**
         * Larger of the row's standard height and the component's preferred height, where a
         * preferred height of 0 is replaced by getRealPrefHeight with 8 as the fallback.
         */
        protected int _signgleLineHeight = 0;

        /** The row's standard line height, which each further spanned row adds. */
        protected int _rowLineHeight = 0;

        /**
         * Vertical placement inside a taller row, using JLabel constants; CENTER by default.
         */
        protected int _compVertAlign = JLabel.CENTER;
        
        public CompInfo(Component comp, int rowIndex, int colIndex, int colSpan, int rowSpan, int singleLineMinHeight) {
            _comp = comp;

            _rowIndex = rowIndex;

            _colIndex = colIndex;

            _rowSpan = rowSpan;

            _colSpan = colSpan;

            _rowLineHeight = singleLineMinHeight;

            if (_comp != null) {
                Dimension prefSize = comp.getPreferredSize();

                if (prefSize.height == 0) {
                    prefSize.height = getRealPrefHeight(_comp, 8);
                }

                _signgleLineHeight = Math.max(singleLineMinHeight, prefSize.height);
            }

        }

        /**
         * Accepts only CENTER, TOP or BOTTOM, so layoutContainer never sees another value.
         */
        void setCompVertAlignment(int vAlign) {
            if ((vAlign == JLabel.CENTER) || (vAlign == JLabel.TOP) || (vAlign == JLabel.BOTTOM)) {
                _compVertAlign = vAlign;
            }
        }

        /**
         * Own line height, raised to the component's minimum height, plus for each further spanned
         * row either a space row's minimum height and a gap, or a gap and the standard line
         * height. With rowSpan 3, own height 24, gap 4, standard height 20 and a 10-high space row
         * next, the result is 24 + 14 + 24 = 62.
         */
        int getPreferredHeight(List<ComponentRow> spaceRows, int vGap) {
            int rowHeight = getRealPrefHeight(_comp, _signgleLineHeight);

            for (int span = 1; span < _rowSpan; ++span) {
                ComponentRow compRow = null;
                
                if ((spaceRows != null) && (spaceRows.size() > 0)) {
                    compRow = findComponentRow(_rowIndex + span, spaceRows);

                    if ((compRow != null) && ((compRow instanceof SeparatorRow))) {
                        SeparatorRow spaceRow = (SeparatorRow) compRow;

                        rowHeight += (spaceRow.getRowMinHeight(null, vGap) + vGap);
                    }
                }

                if (compRow == null) {
                    rowHeight += (vGap + _rowLineHeight);
                }
            }

            return rowHeight;
        }

        /**
         * Same sum as getPreferredHeight, except that space rows contribute their height scaled to
         * the parent's current inner height.
         */
        int getCompHeight(int currHeight, int minHeight, int maxHeight, List<ComponentRow> spaceRows, int vGap) {
            int rowHeight = getRealPrefHeight(_comp, _signgleLineHeight);

            for (int span = 1; span < _rowSpan; ++span) {
                ComponentRow compRow = null;
                
                if ((spaceRows != null) && (spaceRows.size() > 0)) {
                    compRow = findComponentRow(_rowIndex + span, spaceRows);

                    if ((compRow != null) && ((compRow instanceof SeparatorRow))) {
                        SeparatorRow spaceRow = (SeparatorRow) compRow;

                        rowHeight += (spaceRow.getRowHeight(currHeight, minHeight, maxHeight) + vGap);
                    }

                }

                if (compRow == null) {
                    rowHeight += (vGap + _rowLineHeight);
                }
            }

            return rowHeight;
        }

        /**
         * Larger of the component's minimum width and its text width plus 12; 0 for a placeholder
         * without a component.
         */
        protected int getMinWidth() {
            if (_comp != null) {
                Dimension size = _comp.getMinimumSize();

                int txtWidth = GraphicsUtilities.getComponentTextWidth(_comp, _comp.getFont());

                return Math.max(size.width, txtWidth + 12);
            }

            return 0;
        }

        /**
         * Maximum width capped at the total screen width (also when negative), but at least one
         * more than the realistic preferred width.
         */
        protected int getMaxWidth() {
            if (_comp != null) {
                Dimension size = _comp.getMaximumSize();

                if ((size.width < 0) || (size.width > SYS_SCREEN_WITH)) {
                    size.width = SYS_SCREEN_WITH;
                }

                int calWidth = 1 + getRealPrefWidth(_comp);

                return Math.max(size.width, calWidth);
            }

            return SYS_SCREEN_WITH;
        }

        protected int getPreferredWidth() {
            if (_comp != null) {
                return getRealPrefWidth(_comp);
            }

            return 0;
        }

        /**
         * Same sum as getPreferredHeight, using each crossed space row's minimum height.
         */
        int getMinHeight(List<ComponentRow> spaceRows, int vGap) {
            int rowHeight = getRealPrefHeight(_comp, _signgleLineHeight);

            for (int span = 1; span < _rowSpan; ++span) {
                ComponentRow compRow = null;
                
                if ((spaceRows != null) && (spaceRows.size() > 0)) {
                    compRow = findComponentRow(_rowIndex + span, spaceRows);

                    if ((compRow != null) && ((compRow instanceof SeparatorRow))) {
                        SeparatorRow spaceRow = (SeparatorRow) compRow;

                        rowHeight += (vGap + spaceRow.getRowMinHeight(null, vGap));
                    }

                }

                if (compRow == null) {
                    rowHeight += (vGap + _rowLineHeight);
                }
            }

            return rowHeight;
        }

        /**
         * Maximum height capped at the smallest screen height (also when negative), and at least
         * the cell's line height.
         */
        protected int getMaxHeight() {
            if (_comp != null) {
                Dimension size = _comp.getMaximumSize();

                if ((size.height < 0) || (size.height >= SYS_SCREEN_HEIGHT)) {
                    size.height = SYS_SCREEN_HEIGHT;
                }

                return Math.max(size.height, _signgleLineHeight);
            }

            return _signgleLineHeight;
        }

        /**
         * Returns defaultMinHeight unless the preferred height is missing or 0. In that case text
         * components give a sample text height plus 1, and other containers the vertical extent of
         * their children. The result is then raised to the component's minimum height.
         */
        static int getRealPrefHeight(Component comp, int defaultMinHeight) {
            int height = 0;

            if (comp != null) {
                Dimension dm = comp.getPreferredSize();

                if ((dm == null) || (dm.height == 0)) {
                    if ((comp instanceof JLabel) || (comp instanceof Label) || (comp instanceof JTextField)
                            || (comp instanceof TextField) || (comp instanceof JCheckBox)
                            || (comp instanceof Checkbox) || (comp instanceof JButton) || (comp instanceof Button)
                            || (comp instanceof JTextArea) || (comp instanceof TextArea)) {
                        height = 1 + GraphicsUtilities.getTextHeight("abcd", comp.getFont() );
                        
                    }

                    else if (comp instanceof Container) {
                        height = getHeightFromSubComps(comp);
                    }
                }
            }

            if (height <= 0) {
                height = defaultMinHeight;
            }

            if (comp != null) {
                Dimension dmMin = comp.getMinimumSize();
                
                if ((dmMin != null) && (height < dmMin.height)) {
                    height = dmMin.height;
                }
            }

            return height;
        }

        /**
         * Largest of the preferred width, the text width plus 5, and the minimum width.
         */
        static int getRealPrefWidth(Component comp) {
            if (comp != null) {
                Dimension dm = comp.getPreferredSize();

                Dimension dmMin = comp.getMinimumSize();

                int textWidth = 5 + GraphicsUtilities.getComponentTextWidth(comp, comp.getFont() );

                if ((dmMin != null) && (textWidth < dmMin.width)) {
                    textWidth = dmMin.width;
                }

                return Math.max(dm.width, textWidth);
            }

            return 0;
        }

        /**
         * Distance from the highest child top to the lowest child bottom, using the children's
         * current bounds. Children at y 5 with height 20 and at y 30 with height 10 give 40 - 5 =
         * 35; a component without children gives 0.
         */
        static int getHeightFromSubComps(Component comp) {
            int rowHeight = 0;

            if (comp instanceof Container) {
                Container container = (Container) comp;

                Component[] subComps = container.getComponents();

                int minY = 0;

                int maxY = 0;

                int bottomY;

                if ((subComps != null) && (subComps.length > 0)) {
                    Rectangle rcBounds;

                    for (int k = 0; k < subComps.length; ++k) {
                        rcBounds = subComps[k].getBounds();

                        if (rcBounds != null) {
                            bottomY = (int) (rcBounds.getY() + rcBounds.getHeight());

                            if ((k == 0) || (minY > (int) rcBounds.getY())) {
                                minY = (int) rcBounds.getY();
                            }

                            if (maxY < bottomY) {
                                maxY = bottomY;
                            }
                        }
                    }

                }

                rowHeight = maxY - minY;
            }

            return rowHeight;
        }

    }

    /**
     * Placeholder in a row crossed by a multi-row cell. It has no component, so layoutContainer
     * sets no bounds for it, but its line height and widths still count in the row's measures.
     */
    private static class EmptyCellCompInfo extends CompInfo {
        ScaledSize _compWidth = null;
        
        private EmptyCellCompInfo(int rowIndex, int colIndex, int colSpan, int singleLineHeight, int preferredWidth, int minWidth,
                int maxWidth) {
            super(null, rowIndex, colIndex, colSpan, 1, singleLineHeight);
            
            // The maximum width is capped at the screen width. If the preferred or maximum width
            // is not positive, every width reported is 0.
            if (maxWidth > SYS_SCREEN_WITH) {
                maxWidth = SYS_SCREEN_WITH;
            }
            
            _compWidth = null;

            // With no component, the super constructor leaves this height at 0, so it is set
            // directly.
            _signgleLineHeight = singleLineHeight;
            
            if (preferredWidth > 0 && maxWidth > 0) {
                _compWidth = new ScaledSize(preferredWidth, minWidth, maxWidth);
            }
        }

        protected int getMaxWidth() {
            if (_compWidth != null) {
                return (int) _compWidth.getMaxValue();
            }

            return 0;
        }

        protected int getMinWidth() {
            if (_compWidth != null) {
                return (int) _compWidth.getMinValue();
            }

            return 0;
        }

        protected int getPreferredWidth() {
            if (_compWidth != null) {
                return (int) _compWidth.getPreferredValue();
            }

            return 0;
        }
    }

    /**
     * Row holding only a height (a space row) or a horizontal JSeparator. It has no cells, so its
     * widths are 0, and its height queries use the ScaledSize instead of cells.
     */
    private class SeparatorRow extends ComponentRow {
        final JSeparator _separatorComp;

        final ScaledSize _rowHeight;

        private SeparatorRow(int rowIndex, int height, int minHeight, int maxHeight) {
            super(rowIndex, 0, null, null);

            _separatorComp = null;
            
            _rowHeight = new ScaledSize(height, minHeight, maxHeight);
        }

        private SeparatorRow(int rowIndex, JSeparator sepComp) {
            super(rowIndex, 0, null, null);

            _separatorComp = sepComp;

            if (_separatorComp != null) {
                Dimension dm = _separatorComp.getPreferredSize();

                // The separator's preferred height becomes a fixed row height with no scaling
                // range.
                _rowHeight = new ScaledSize(dm.height, dm.height, dm.height);

            }
            
            else {
                _rowHeight = new ScaledSize(4, 4, 4);
            }
        }

        /**
         * Height for the parent's current inner height, interpolated between the cached minimum
         * and maximum layout heights.
         */
        protected int getRowHeight(int currHeight, int minHeight, int maxHeight) {
            return (int) _rowHeight.getScaledValue(currHeight, minHeight, maxHeight);
        }

        protected int getRowAdvanceHeight(int currHeight, int minHeight, int maxHeight, List<ComponentRow> spaceRows,
                int vGap) {
            return (int) _rowHeight.getScaledValue(currHeight, minHeight, maxHeight);
        }

        /**
         * 1 with a separator and 0 for plain space, so loops that skip empty rows pass over plain
         * space rows.
         */
        protected int getComponentCount() {
            return _separatorComp != null ? 1 : 0;
        }

        protected int getRowPreferredHeight(List<ComponentRow> spaceRows, int vGap) {
            return (int) _rowHeight.getPreferredValue();
        }

        protected int getRowMinHeight(List<ComponentRow> spaceRows, int vGap) {
            return (int) _rowHeight.getMinValue();
        }

        protected int getRowMaxHeight() {
            return (int) _rowHeight.getMaxValue();
        }

    }

    /**
     * Per-column settings: a width entry (fixed only while _bFixedWidth is set), extra margins,
     * and how many columns a fixed width is split across.
     */
    private class SpecialColumnInfo {
        int _colIndex = 0;

        int _colSpan = 1;

        int _leftMargin = 0;

        int _rightMargin = 0;

        boolean _bFixedWidth = false;

        ScaledSize _colnSize = null;

        private SpecialColumnInfo(int colIndex, int leftMargin, int rightMargin) {
            _colIndex = colIndex;

            _leftMargin = leftMargin;

            _rightMargin = rightMargin;
        }

        private SpecialColumnInfo(int colIndex, int width, boolean bFixedWidth) {
            _colIndex = colIndex;

            _colnSize = new ScaledSize(width);

            _bFixedWidth = bFixedWidth;
        }

        private SpecialColumnInfo(int colIndex, int width, int minWidth, int maxWidth, boolean bFixedWidth) {
            _colIndex = colIndex;

            _colnSize = new ScaledSize(width, minWidth, maxWidth);

            _bFixedWidth = bFixedWidth;
        }

        /**
         * Scaled width, or 0 when only margins were set.
         */
        private int getActualWidth(int curWidth, int minWidth, int maxWidth) {
            return _colnSize != null ? (int) _colnSize.getScaledValue(curWidth, minWidth, maxWidth) : 0;
        }

        private int getActualWidth() {
            return _colnSize != null ? (int) _colnSize.getPreferredValue() : 0;
        }

        private void setWidth(int width, int minWidth, int maxWidth) {
            if (_colnSize == null) {
                _colnSize = new ScaledSize(width, minWidth, maxWidth);
            }

            else {
                _colnSize.reset(width, minWidth, maxWidth);
            }

        }

        private void setMargins(int leftMargin, int rightMargin) {
            _leftMargin = leftMargin;

            _rightMargin = rightMargin;
        }

    }

    /**
     * A size with a minimum, a preferred and a maximum value. The three-value forms sort their
     * input: the smallest becomes the minimum, the largest the maximum, and the remaining one the
     * preferred value, found as the sum minus both extremes. (10, 20, 5) gives 5..20 with 10
     * preferred.
     */
    private static class ScaledSize {
        int _preferredValue = 0;

        int _minValue = -1;

        int _maxValue = -1;

        ScaledSize(int value) {
            _preferredValue = _minValue = _maxValue = value;
        }

        ScaledSize(int value, int minV, int maxV) {
            _minValue = getMinOf3(value, minV, maxV);

            _maxValue = getMaxOf3(value, minV, maxV);

            _preferredValue = value + minV + maxV - (_minValue + _maxValue);
        }

        void reset(int value, int minV, int maxV) {
            _minValue = getMinOf3(value, minV, maxV);

            _maxValue = getMaxOf3(value, minV, maxV);

            _preferredValue = value + minV + maxV - (_minValue + _maxValue);
        }

        int getMinValue() {
            return _minValue;
        }

        int getMaxValue() {
            return _maxValue;
        }

        int getPreferredValue() {
            return _preferredValue;
        }

        /**
         * Linear interpolation by where scaleCurrent lies between scaleMin and scaleMax, clamped
         * to this size's range. The preferred value is returned only when either range is empty. A
         * 4..12 size at 400, between 200 and 600, gives 4 + 200 * 8 / 400 = 8, while 800 clamps to
         * 12.
         */
        int getScaledValue(int scaleCurrent, int scaleMin, int scaleMax) {
            int retVal = _preferredValue;

            if (scaleMax != scaleMin) {
                if (_maxValue != _minValue) {
                    retVal = _minValue + ((scaleCurrent - scaleMin) * (_maxValue - _minValue) / (scaleMax - scaleMin));

                    if (retVal < _minValue) {
                        retVal = _minValue;
                    }

                    if (retVal > _maxValue) {
                        retVal = _maxValue;
                    }
                }

            }

            return retVal;
        }

        static int getMinOf3(int val1, int val2, int val3) {
            return Math.min(val1, Math.min(val2, val3));
        }

        static int getMaxOf3(int val1, int val2, int val3) {
            return Math.max(val1, Math.max(val2, val3));
        }
    }

    /**
     * Panel without a layout manager that lines up one group of components from its left edge and
     * another from its right edge. Each component gets its minimum size, sits at the top, and is
     * separated from its neighbours by _horiGap. The size getters sum the group widths with gaps
     * and take the tallest child.
     */
    public static class PlaceHolderPane extends JPanel {
        List<Component> _flowLeftComps = null;

        List<Component> _flowRightComps = null;

        final int _horiGap;

        PlaceHolderPane(int horiGap) {
            setLayout(null);

            _horiGap = horiGap;
        }

        /**
         * bleftBehind selects the left group; otherwise the component joins the right group, where
         * each later component sits further left. Its minimum width is fitted to its text with a
         * 5-pixel margin on each side.
         */
        public void addSubCoponent(Component comp, boolean bleftBehind) {
            if (bleftBehind) {
                if (_flowLeftComps == null) {
                    _flowLeftComps = new ArrayList<Component>();
                }

                _flowLeftComps.add(comp);

                add(comp);

                setComponentFitContentWidth(comp, 5, comp.getFont(), null);
            }

            else {
                if (_flowRightComps == null) {
                    _flowRightComps = new ArrayList<Component>();
                }

                _flowRightComps.add(comp);

                add(comp);

                setComponentFitContentWidth(comp, 5, comp.getFont(), null);
            }
        }

        /**
         * Width is each group's child widths with a gap between neighbours, plus one gap between
         * the groups when both exist. Left children of 30 and 40 with a right child of 50 and gap
         * 5 give 75 + 50 + 5 = 130. Height is the tallest child.
         */
        public Dimension getMinimumSize() {
            int minWidth = 0;

            int maxHeight = 0;

            Dimension dm = null;

            int index = 0;

            if (_flowLeftComps != null) {
                for (index = 0; index < _flowLeftComps.size(); ++index) {
                    dm = _flowLeftComps.get(index).getMinimumSize();

                    minWidth += (dm.width + _horiGap);
                    if (maxHeight < dm.height) {
                        maxHeight = dm.height;
                    }

                }

                minWidth -= _horiGap;
            }

            if (_flowRightComps != null) {
                for (index = 0; index < _flowRightComps.size(); ++index) {
                    dm = _flowRightComps.get(index).getMinimumSize();

                    minWidth += dm.width + _horiGap;
                    if (maxHeight < dm.height) {
                        maxHeight = dm.height;
                    }

                }

                minWidth -= _horiGap;
            }

            if ((_flowLeftComps != null) && (_flowRightComps != null)) {
                minWidth += _horiGap;
            }

            if (dm == null) {
                dm = new Dimension(0, 0);
            }

            dm.width = minWidth;

            dm.height = maxHeight;

            return dm;
        }

        /**
         * Same sums as getMinimumSize, using the children's preferred sizes.
         */
        public Dimension getPreferredSize() {
            int minWidth = 0;

            int maxHeight = 0;

            Dimension dm = null;

            int index = 0;

            if (_flowLeftComps != null) {
                for (index = 0; index < _flowLeftComps.size(); ++index) {
                    dm = _flowLeftComps.get(index).getPreferredSize();

                    minWidth += (dm.width + _horiGap);
                    if (maxHeight < dm.height) {
                        maxHeight = dm.height;
                    }

                }

                minWidth -= _horiGap;
            }

            if (_flowRightComps != null) {
                for (index = 0; index < _flowRightComps.size(); ++index) {
                    dm = _flowRightComps.get(index).getPreferredSize();

                    minWidth += (dm.width + _horiGap);
                    if (maxHeight < dm.height) {
                        maxHeight = dm.height;
                    }

                }

                minWidth -= _horiGap;
            }

            if ((_flowLeftComps != null) && (_flowRightComps != null)) {
                minWidth += _horiGap;
            }

            if (dm == null) {
                dm = new Dimension(0, 0);
            }

            dm.width = minWidth;

            dm.height = maxHeight;

            return dm;
        }

        /**
         * Same sums as getMinimumSize, using the children's maximum sizes.
         */
        public Dimension getMaximumSize() {
            int minWidth = 0;

            int maxHeight = 0;

            Dimension dm = null;

            int index = 0;

            if (_flowLeftComps != null) {
                for (index = 0; index < _flowLeftComps.size(); ++index) {
                    dm = _flowLeftComps.get(index).getMaximumSize();

                    minWidth += (dm.width + _horiGap);
                    if (maxHeight < dm.height) {
                        maxHeight = dm.height;
                    }

                }

                minWidth -= _horiGap;
            }

            if (_flowRightComps != null) {
                for (index = 0; index < _flowRightComps.size(); ++index) {
                    dm = _flowRightComps.get(index).getMaximumSize();

                    minWidth += (dm.width + _horiGap);
                    if (maxHeight < dm.height) {
                        maxHeight = dm.height;
                    }
                }

                minWidth -= _horiGap;
            }

            if ((_flowLeftComps != null) && (_flowRightComps != null)) {
                minWidth += _horiGap;
            }

            if (dm == null) {
                dm = new Dimension(0, 0);
            }

            dm.width = minWidth;

            dm.height = maxHeight;

            return dm;
        }

        /**
         * After resizing itself, places the left children from x 0 rightward and the right
         * children from the right edge leftward in insertion order, so the first right child is
         * the rightmost. Every child gets its minimum size at y 0.
         */
        public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x, y, width, height);

            Component comp;

            Dimension dm = null;

            int index = 0;

            if (_flowLeftComps != null) {
                int leftX = 0;

                for (index = 0; index < _flowLeftComps.size(); ++index) {
                    comp = _flowLeftComps.get(index);

                    dm = comp.getMinimumSize();

                    comp.setBounds(leftX, 0, dm.width, dm.height);
                    leftX += (dm.width + _horiGap);
                }

            }

            if (_flowRightComps != null) {
                int rightX = width;

                for (index = 0; index < _flowRightComps.size(); ++index) {
                    comp = _flowRightComps.get(index);

                    dm = comp.getMinimumSize();

                    rightX -= dm.width;

                    comp.setBounds(rightX, 0, dm.width, dm.height);
                    rightX -= _horiGap;
                }

            }
        }

    }

}
