/*
 * Plots one or more numeric series on a Swing panel. Around the plot it can draw titles, vertical
 * side titles and a right-hand legend, with linear or decade-logarithmic axes, ticks and labels.
 * The data is drawn as polylines, step lines or circles. Callers set series, limits and modes
 * through the setters. Each paint then lays out the plot region by shrinking the four w-fields as
 * titles, legend and axis labels claim space, draws the axes, clips to that region and maps every
 * sample into it. The mouse and key handlers read those w-fields and the data limits left by the
 * last paint, so turning pixels into values only works once the panel has been painted at its
 * current size. A zoom pushes the current limits onto a bounded history that right-clicks pop, and
 * most calls that change data, axis modes or limits clear that history.
 */
package kmi.guiutil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.PrintJob;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

import javax.swing.JPanel;

import kmi.tools.DataSet;
import kmi.tools.StringCallback;

/**
 * Keeps its configuration in package-private fields so the nested static handlers can read and
 * change it through their panel reference. The region fields wLeft, wTop, wRight and wBottom are
 * written by painting and read by interaction, so painting and input share state.
 */
public class KGraphicPanel extends JPanel
    {
    /**
     * Count of series. numberOfSeries sizes every per-series array below to it, and the per-series
     * setters ignore an index at or above it.
     */
    int _numberOfSeries = 0;
    Color[] _dataColor = null;
    /**
     * Primary series, drawn with sample index on x and value on y; a null slot is skipped when
     * drawing, whatever the mode.
     */
    DataSet[] _dataSet = null;
    /**
     * Index 0 holds the alternate values as given and index 1 the same values reversed; _periods
     * chooses which row painting and autoscaling read.
     */
    DataSet[][] _alternatesDataSet = null;
    /**
     * Index 0 holds frequencies as given and index 1 their reciprocals in reverse order. Entry j
     * of each row stays paired with entry j of the same row of the alternate array.
     */
    DataSet[][] _frequenciesDataSet = null;

    int [] _lineThickness = null;
    /**
     * Dash length per series: zero or less draws solid lines, a positive value makes dashes and
     * gaps of that same length.
     */
    int [] _lineDashing = null;
    /**
     * Circle radius per series in pixels: above zero, each point is drawn as a circle and the
     * points are not joined.
     */
    int [] _circleRadius = null;

    /**
     * Samples per second. In data mode the x labels are sample positions divided by this. While it
     * is zero or less, no x ticks, no x labels and no labelled y scale are drawn.
     */
    double _sps = 0.0;

    /**
     * Visible limits. Left and right are in sample-index units in data mode, or frequency or
     * period units in alternate mode; top and bottom are raw y units. Zoom, pan, autoscale and the
     * zoom history all work on these four.
     */
    double _left = 0.0;
    double _top = 0.0;
    double _right = 100.0;
    double _bottom = 100.0;
    /**
     * Whole decades added to a logarithmic x axis when a limit lies within a tenth of a decade of
     * a power of ten; see adjustLM and adjustRM.
     */
    double _decadeMargin = 1.0;

    /**
     * Draws primary data as held steps instead of straight lines; has no effect in alternate mode.
     */
    boolean _dacMode = false;
    boolean _drawAxes = true;
    boolean _gridMode = false;
    /**
     * When set, series are drawn from the alternate values against the frequency or period sets
     * instead of from the primary sets.
     */
    boolean _alternateData = false;
    boolean _logX = false;
    boolean _logY = false;
    boolean _periods = false;
    /**
     * _zoomEnable and _mouseEdit exclude each other through their setters. _tracking is true only
     * between a left press and its release while a zoom box is dragged.
     */
    boolean _zoomEnable = false;
    boolean _tracking = false;
    boolean _mouseEdit = false;
    /**
     * _skipXScale hides the x labels. _skipYScale hides the y labels and the width they would
     * take. On screen, either _skipXScale or _skipRescale also drops the strip kept below the plot
     * for x labels.
     */
    boolean _skipXScale = false;
    boolean _skipYScale = false;
    boolean _skipRescale = false;

    /**
     * Math.log10(10.0) is exactly 1, so every division by this field below leaves the decade
     * values unchanged.
     */
    final double log10 = Math.log10(10.0);

    /**
     * Each title line is drawn only when its text is non-null. The second top line and the second
     * and third bottom lines appear only when every line before them in their group exists too.
     */
    String _topTitleText = null;
    Font _topTitleFont = null;
    Color _topTitleColor = null;
    String _topTitleText2 = null;
    Font _topTitleFont2 = null;
    Color _topTitleColor2 = null;
    String _bottomTitleText = null;
    Font _bottomTitleFont = null;
    Color _bottomTitleColor = null;
    String _bottomTitleText2 = null;
    Font _bottomTitleFont2 = null;
    Color _bottomTitleColor2 = null;
    String _bottomTitleText3 = null;
    Font _bottomTitleFont3 = null;
    Color _bottomTitleColor3 = null;
    String _leftTitleText = null;
    Font _leftTitleFont = null;
    Color _leftTitleColor = null;
    String _rightTitleText = null;
    Font _rightTitleFont = null;
    Color _rightTitleColor = null;
    /**
     * Extra lines stacked to the right of the plot; they are drawn only when the font, the color
     * and this array are all set.
     */
    String [] _extendedRightLegendText = null;
    Font _extendedRightLegendFont = null;
    Color _extendedRightLegendColor = null;

    /**
     * Colors for the XOR zoom box and the edit marker, and for major and minor axis lines; the
     * major color is also used for the plot borders.
     */
    Color _zoomColor = Color.blue;
    Color _mouseEditColor = Color.red;
    Color _minorLineColor = Color.gray;
    Color _majorLineColor = Color.white;

    /**
     * Without the axis font no ticks or labels are drawn; the super font draws the exponents of
     * decade labels.
     */
    Font _axisLegendFont = null;
    Font _axisSuperFont = null;

    /**
     * Fraction digits chosen for the last linear x labels. stopMotion reuses it to decide whether
     * a dragged box has any width.
     */
    int _xResolution = 1;
    /**
     * Multiplier from raw y values to labelled values. The labelled y scale is drawn only while it
     * is positive, and the logarithmic y mapping multiplies the data by it before taking the
     * logarithm.
     */
    double _yScaleFactor = 0.0;
    /**
     * Fraction digits for y labels, the edit readout and the zoom-height test.
     */
    int _yResolution = 1;

    /**
     * Plot region in pixels, computed again by every paint and read afterwards by zoom mapping,
     * the edit marker and the scaling getters.
     */
    int wLeft = 0;
    int wTop = 0;
    int wBottom = 0;
    int wRight = 0;

    /**
     * Pixel corners of the zoom drag: the start is fixed at the press, the current corner follows
     * each drag event, and both are -1 until the first drag.
     */
    int _zoomStartX = -1;
    int _zoomStartY = -1;
    int _zoomCurrentX = -1;
    int _zoomCurrentY = -1;
    /**
     * Pixel position of the edit marker, -1 when none is placed; the arrow keys step the marker
     * only while both values are zero or more.
     */
    int _editPosX = -1;
    int _editPosY = -1;
    /**
     * Sample index under the edit marker, as last set by mouseEditClick.
     */
    int _editSampleIx = -1;

    StringCallback _keyPressCallback = null;
    StringCallback _mouseClickCallback = null;
    /**
     * Bounded history of earlier limits, filled by zoom drags and emptied by most calls that
     * change data, axis modes or limits.
     */
    zoomQueue _zoomQ = null;

    /**
     * Starts with a five-level zoom history, a black background, one series and a one-decade
     * logarithmic margin, and registers the panel's own press, release, drag and key handlers.
     */
    public
    KGraphicPanel()
        {
        // Must come before numberOfSeries, which resets the history and would otherwise call a
        // method on a null queue.
        _zoomQ = new zoomQueue(5);
        setBackground(Color.black);
        numberOfSeries(1);
        setDecadeMargin(1);
        addMouseListener(new mousePressHandler(this));
        addMouseListener(new mouseReleaseHandler(this));
        addMouseMotionListener(new mouseMotionHandler(this));
        addKeyListener(new keyboardInputHandler(this));
        }

    /**
     * Builds new per-series arrays of length n. Every data set, color and style set earlier is
     * dropped, and each series starts green, one unit thick, solid and without circles. Call it
     * before any per-series setter, since those ignore indexes at or above the old count.
     */
    public void numberOfSeries(int n)
        {
        _numberOfSeries = n;
        _dataColor = new Color[n];
        _dataSet = new DataSet[n];
        _alternatesDataSet = new DataSet[2][n];
        _frequenciesDataSet = new DataSet[2][n];
        _lineThickness = new int[n];
        _lineDashing = new int[n];
        _circleRadius = new int[n];
        for (int i=0; i<n; i++)
            {
            _dataColor[i] = Color.green;
            _dataSet[i] = null;
            _alternatesDataSet[0][i] = null;
            _alternatesDataSet[1][i] = null;
            _frequenciesDataSet[0][i] = null;
            _frequenciesDataSet[1][i] = null;
            _lineThickness[i] = 1;
            _lineDashing[i] = 0;
            _circleRadius[i] = 0;
            }
        // The history is cleared because saved limits refer to data that no longer exists.
        _zoomQ.reset();
        }

    public void setDecadeMargin(int n)
        {
        // Stored as a double because it is added directly to decade limits in the logarithmic x
        // layout.
        _decadeMargin = (double)n;
        }
	public int getDecadeMargin()
		{
		return (int)_decadeMargin;
		}
    /**
     * value is a base-ten logarithm of the left limit. The margin applies when its fractional part
     * is at most 0.1, so a limit of 1.1 (log 0.041) gets it, while 0.5 (log -0.301, fractional
     * part 0.699) gets 0.
     */
    public double adjustLM(double value)
        {
        // calculate margin 
        if (value - Math.floor(value) > 0.1)
            return 0.0;
        return _decadeMargin;
        }
    /**
     * Mirror test at the top end: the margin applies when the logarithm is within 0.1 of its
     * ceiling, including an exact integer. So a right limit of 100 (log 2) gets it, while 50 (log
     * 1.699, gap 0.301) gets 0.
     */
    public double adjustRM(double value)
        {
        // calculate margin 
        if (Math.ceil(value) - value > 0.1)
            return 0.0;
        return _decadeMargin;
        }
    /**
     * Ignores an index at or above the series count, as every per-series setter here does; the
     * color is used for both lines and circles.
     */
    public void setDataColor(int n, Color c)
        {
        if (n < _numberOfSeries)
            _dataColor[n] = c;
        }
    /**
     * Becomes the width of this series' BasicStroke at paint time.
     */
    public void setLineThickness(int n, int t)
        {
        if (n < _numberOfSeries)
            _lineThickness[n] = t;
        }
    public void setLineDashing(int n, int t)
        {
        if (n < _numberOfSeries)
            _lineDashing[n] = t;
        }
    /**
     * A radius of zero or less switches back to joined lines.
     */
    public void setCircleMode(int n, int r)
        {
        if (n < _numberOfSeries)
            {
            _circleRadius[n] = r;
            }
        }
    /**
     * Stores the primary set for series n. b decides whether the zoom history is cleared; false
     * keeps the stored zoom levels when new data of the same span replaces the old. The reset
     * happens even when n is ignored.
     */
    public void setDataSet(int n, DataSet d, boolean b)
        {
        if (n < _numberOfSeries)
            {
            _dataSet[n] = d;
            }
        if (b)
            {
            _zoomQ.reset();
            }
        }
    /**
     * Replaces the series and always clears the zoom history.
     */
    public void setDataSet(int n, DataSet d)
        {
        setDataSet(n, d, true);
        }
    /**
     * d must be non-null, since its point count is read. The reversed copy, for example [3, 5, 8]
     * kept as [8, 5, 3], lines up entry by entry with the reversed period row built by
     * setFrequencyDataSet.
     */
    public void setAlternateDataSet(int n, DataSet d, boolean b)
        {
        if (n < _numberOfSeries)
            {
            // keep the data as given
            _alternatesDataSet[0][n] = d;
            // and a copy in reverse order
            int pc = d.points();
            double [] nd = new double[pc];
            for(int j=0; j<pc; j++)
                {
                // j reads forward while the write index runs back from pc-1, so the first value
                // lands in the last slot.
                nd[pc - j - 1] = d.valueAt(j);
                }
            _alternatesDataSet[1][n] = new DataSet(nd);
            }
        if (b)
            {
            _zoomQ.reset();
            }
        }
    public void setAlternateDataSet(int n, DataSet d)
        {
        setAlternateDataSet(n, d, true);
        }
    /**
     * Keeps the frequencies and builds the period row: [1, 2, 4] becomes reciprocals [1, 0.5,
     * 0.25], stored reversed as [0.25, 0.5, 1]. The periods thus ascend as the frequencies did,
     * and entry j still pairs with entry j of the reversed alternate row.
     */
    public void setFrequencyDataSet(int n, DataSet d, boolean b)
        {
        if (n < _numberOfSeries)
            {
            // keep the frequencies as given
            _frequenciesDataSet[0][n] = d;
            // and a copy converted to periods in reverse order
            int pc = d.points();
            double [] nd = new double[pc];
            for(int j=0; j<pc; j++)
                {
                double v = d.valueAt(j);
                // Zero or negative frequencies have no reciprocal here and are copied unchanged,
                // which avoids dividing by zero.
                if (v > 0)
                    {
                    v = 1.0 / v;
                    }
                nd[pc - j - 1] = v;
                }
            _frequenciesDataSet[1][n] = new DataSet(nd);
            }
        if (b)
            {
            _zoomQ.reset();
            }
        }
    public void setFrequencyDataSet(int n, DataSet d)
        {
        setFrequencyDataSet(n, d, true);
        }
    public DataSet dataSet(int n)
        {
        if (n < _numberOfSeries)
            {
            return _dataSet[n];
            }
        return null;
        }
    /**
     * p selects the row as given (0) or the reversed row (1) and must be 0 or 1; an index past the
     * series count returns null.
     */
    public DataSet alternateDataSet(int p, int n)
        {
        if (n < _numberOfSeries)
            {
            return _alternatesDataSet[p][n];
            }
        return null;
        }
    public DataSet frequencyDataSet(int p, int n)
        {
        if (n < _numberOfSeries)
            {
            return _frequenciesDataSet[p][n];
            }
        return null;
        }

    /**
     * Sets the four limits directly: x in sample-index units, y in raw units. It clears the zoom
     * history but does not repaint.
     */
    public void setLinearDataLimits(double left, double top, double right, double bottom)
        {
        _left = left;
        _top = top;
        _right = right;
        _bottom = bottom;
        _zoomQ.reset();
        }
    public double getLeft()
        {
        return _left;
        }
    public double getRight()
        {
        return _right;
        }
    public double getTop()
        {
        return _top;
        }
    public double getBottom()
        {
        return _bottom;
        }
    /**
     * Pixels per x unit for the region of the last paint; for example, a 400-pixel region showing
     * samples 100 to 300 gives 2.0.
     */
    public double getLinearXScaling()
        {
        return (double)(wRight - wLeft) / (_right - _left);
        }
    /**
     * Pixels per y unit; positive while _top is above _bottom, since the pixel span is measured
     * downward from wTop to wBottom.
     */
    public double getLinearYScaling()
        {
        return (double)(wBottom - wTop) / (_top - _bottom);
        }
    /**
     * Returns -1 outside edit mode even if a marker was placed earlier.
     */
    public int getMouseEditSampleIx()
        {
        if (_mouseEdit)
            {
            return _editSampleIx;
            }
        return -1;
        }
    /**
     * Fits top and bottom around the union of every series' peaks with 10% headroom. Peaks from 2
     * to 12 give a midpoint of 7 and a half-height of 5.5, so the limits become 12.5 and 1.5. When
     * the half-height is below margin, margin is used instead, so a flat line at 3 with margin 1
     * gets 4 and 2. Every series in the row chosen by the mode must be non-null.
     */
    public void autoScaleLinearY(int margin)
        {
        double lowOfAll = Double.POSITIVE_INFINITY;
        double highOfAll = Double.NEGATIVE_INFINITY;
        for(int j=0; j<_numberOfSeries; j++)
            {
            double lp, hp;
			if (!_alternateData)
				{
				lp = _dataSet[j].minPeak();
				hp = _dataSet[j].maxPeak();
				}
			else
				{
				int p = 0;
				if (_periods)
					{
					p = 1;
					}
				lp = _alternatesDataSet[p][j].minPeak();
				hp = _alternatesDataSet[p][j].maxPeak();
				}
            if (lp < lowOfAll)
                {
                lowOfAll = lp;
                }
            if (hp > highOfAll)
                {
                highOfAll = hp;
                }
            }
        double mid = (highOfAll + lowOfAll) / 2.0;
        // Half of the span, widened by 10% so the extreme samples do not touch the borders.
        double height = (highOfAll - lowOfAll) / 2.0 * 1.1;
        if (height < margin)
            {
            height = (double)margin;
            }
        _top = mid + height;
        _bottom = mid - height;
        _zoomQ.reset();
        }

    /**
     * In data mode the x range becomes sample index 0 through the largest points()-1 over all
     * series. In alternate mode it runs from the smallest to the largest frequency or period peak.
     * Every series in the chosen row must be set.
     */
    public void autoScaleLogX()
        {
        double lowOfAll = Double.POSITIVE_INFINITY;
        double highOfAll = Double.NEGATIVE_INFINITY;
        for(int j=0; j<_numberOfSeries; j++)
            {
            double lp, hp;
			if (!_alternateData)
				{
				lp = 0;
				hp = _dataSet[j].points() - 1;
				}
			else
				{
				int p = 0;
				if (_periods)
					{
					p = 1;
					}
				lp = _frequenciesDataSet[p][j].minPeak();
				hp = _frequenciesDataSet[p][j].maxPeak();
				}
            if (lp < lowOfAll)
                {
                lowOfAll = lp;
                }
            if (hp > highOfAll)
                {
                highOfAll = hp;
                }
            }
        _left = lowOfAll;
        _right = highOfAll;
        _zoomQ.reset();
        }

    /**
     * Takes the raw lowest and highest peaks without headroom; the logarithmic painting later
     * widens them to whole decades, with one extra decade on each side.
     */
    public void autoScaleLogY()
        {
        double bottomOfAll = Double.POSITIVE_INFINITY;
        double topOfAll = Double.NEGATIVE_INFINITY;
        for(int j=0; j<_numberOfSeries; j++)
            {
            double lp, hp;
			if (!_alternateData)
				{
				lp = _dataSet[j].minPeak();
				hp = _dataSet[j].maxPeak();
				}
			else
				{
				int p = 0;
				if (_periods)
					{
					p = 1;
					}
				lp = _alternatesDataSet[p][j].minPeak();
				hp = _alternatesDataSet[p][j].maxPeak();
				}
            if (lp < bottomOfAll)
                {
                bottomOfAll = lp;
                }
            if (hp > topOfAll)
                {
                topOfAll = hp;
                }
            }
        _top = topOfAll;
        _bottom = bottomOfAll;
        _zoomQ.reset();
        }
    /**
     * Moves all four limits by the given data units, keeping the span. It does not repaint or
     * touch the zoom history; the key handler supplies the steps and repaints.
     */
    public void relativeLinearPan(double xShift, double yShift)
        {
        _left += xShift;
        _top += yShift;
        _right += xShift;
        _bottom += yShift;
        }

    public void setDacMode(boolean b)
        {
        _dacMode = b;
        }
    /**
     * Turning zoom on ends edit mode and forgets the marker; turning it off leaves edit mode as it
     * was.
     */
    public void setZoom(boolean b)
        {
        _zoomEnable = b;
        if (b)
            {
            // setting zoom mode is mutually exclusive with other mouse operations
            _mouseEdit = false;
            // Setting the marker position to -1 also stops the arrow keys from stepping a marker.
            _editPosX = -1;
            _editPosY = -1;
            _editSampleIx = -1;
            }
        }
    /**
     * Replaces the history with a new, empty one of at least one level, so every stored zoom level
     * is lost.
     */
    public void zoomDepth(int pc)
        {
        if (pc < 1)
            {
            pc = 1;
            }
        _zoomQ = new zoomQueue(pc);
        }
    /**
     * Returns the number of stored zoom levels, zero when nothing has been pushed since the last
     * reset.
     */
    public int isZoomed()
        {
        return _zoomQ.count();
        }
    public void setZoomColor(Color c)
        {
        _zoomColor = c;
        }
    /**
     * Turning edit mode on ends zoom mode and clears any earlier marker; markers can only be
     * placed with linear axes and primary data.
     */
    public void setMouseEdit(boolean b)
        {
        _mouseEdit = b;
        if (b)
            {
            // setting mouse edit mode is mutually exclusive with other mouse operations
            _zoomEnable = false;
            _editPosX = -1;
            _editPosY = -1;
            _editSampleIx = -1;
            }
        }
    public void setMouseEditColor(Color c)
        {
        _mouseEditColor = c;
        }
    /**
     * Selects row 1 of the alternate and frequency arrays and changes how logarithmic x decades
     * are widened. It does not clear the zoom history.
     */
    public void setSpectraInPeriods(boolean b)
        {
        _periods = b;
        }
    public void setGridMode(boolean b)
        {
        _gridMode = b;
        }
    public void setAxes(boolean b)
        {
        _drawAxes = b;
        }
    /**
     * The history is cleared because the x units change between sample indexes and frequencies.
     */
    public void setAlternate(boolean b)
        {
        _alternateData = b;
        _zoomQ.reset();
        }
    /**
     * Zoom drags, zoom pops and edit clicks are refused while either axis is logarithmic; see the
     * press handler.
     */
    public void setLogLin(boolean x, boolean y)
        {
        _logX = x;
        _logY = y;
        _zoomQ.reset();
        }
    public void setSps(double sps)
        {
        _sps = sps;
        }
    public double getSps()
        {
        return _sps;
        }
    /**
     * Sets the first top line and removes any second line, so setTopTitle2 must come after it.
     */
    public void setTopTitle(String t, Font f, Color c)
        {
        // set a center justified, single line title
        _topTitleText = t;
        _topTitleFont = f;
        _topTitleColor = c;
        _topTitleText2 = null;
        _topTitleFont2 = null;
        _topTitleColor2 = null;
        }
    public void setTopTitle2(String t, Font f, Color c)
        {
        // appends a second line to the title
        _topTitleText2 = t;
        _topTitleFont2 = f;
        _topTitleColor2 = c;
        }
    /**
     * Sets the first bottom line and removes the second and third.
     */
    public void setBottomTitle(String t, Font f, Color c)
        {
        // set a center justified, single line title
        _bottomTitleText = t;
        _bottomTitleFont = f;
        _bottomTitleColor = c;
        _bottomTitleText2 = null;
        _bottomTitleFont2 = null;
        _bottomTitleColor2 = null;
        _bottomTitleText3 = null;
        _bottomTitleFont3 = null;
        _bottomTitleColor3 = null;
        }
    /**
     * Moves the existing first line into the second slot and drops the third, so only two lines
     * remain.
     */
    public void setBottomTitle2(String t, Font f, Color c)
        {
        // moves the current bottom line down 1 and stuffs a new one on top
        _bottomTitleText2 = _bottomTitleText;
        _bottomTitleFont2 = _bottomTitleFont;
        _bottomTitleColor2 = _bottomTitleColor;
        _bottomTitleText = t;
        _bottomTitleFont = f;
        _bottomTitleColor = c;
        _bottomTitleText3 = null;
        _bottomTitleFont3 = null;
        _bottomTitleColor3 = null;
        }
    /**
     * Calling setBottomTitle(X), setBottomTitle2(Y) and then setBottomTitle3(Z) leaves Z in the
     * first slot, Y in the second and X in the third. Painting puts the first slot at the panel's
     * bottom edge and each next slot one line higher, so X ends on top.
     */
    public void setBottomTitle3(String t, Font f, Color c)
        {
        // moves the current bottom lines down 1 and stuffs a new one on top
        _bottomTitleText3 = _bottomTitleText2;
        _bottomTitleFont3 = _bottomTitleFont2;
        _bottomTitleColor3 = _bottomTitleColor2;
        _bottomTitleText2 = _bottomTitleText;
        _bottomTitleFont2 = _bottomTitleFont;
        _bottomTitleColor2 = _bottomTitleColor;
        _bottomTitleText = t;
        _bottomTitleFont = f;
        _bottomTitleColor = c;
        }
    /**
     * The text is drawn one character per row down the left edge, centered between the top and
     * bottom titles.
     */
    public void setLeftTitle(String t, Font f, Color c)
        {
        // set a center justified, vertical title
        _leftTitleText = t;
        _leftTitleFont = f;
        _leftTitleColor = c;
        }
    public void setRightTitle(String t, Font f, Color c)
        {
        // set a center justified, vertical title
        _rightTitleText = t;
        _rightTitleFont = f;
        _rightTitleColor = c;
        }
    /**
     * The legend shows only once setExtendedRightLegend has also given it lines.
     */
    public void extendedRightLegendFont(Font f, Color c)
        {
        _extendedRightLegendFont = f;
        _extendedRightLegendColor = c;
        }
    /**
     * The array itself is kept, so later changes to its elements appear at the next paint; null
     * removes the legend and its width.
     */
    public void setExtendedRightLegend(String [] lines)
        {
        _extendedRightLegendText = lines;
        }
    /**
     * Sets the label fonts and line colors: major for borders and major ticks, minor for minor
     * ticks. Without f no ticks or labels are drawn, only the borders.
     */
    public void setAxisLegends(Font f, Font s, Color major, Color minor)
        {
        _axisLegendFont = f;
        _axisSuperFont = s;
        _minorLineColor = minor;
        _majorLineColor = major;
        }
    /**
     * Replaces the title and axis fonts in one call, leaving texts, colors and the right title's
     * font as they are; fInit goes to the left title and fMed to the axis labels.
     */
    public void stuffAllFonts(Font f, Font f2, Font f3, Font f4, Font f5, Font fInit, Font fMed, Font fSup)
        {
        _topTitleFont = f;
        _topTitleFont2 = f2;
        _bottomTitleFont = f3;
        _bottomTitleFont2 = f4;
        _bottomTitleFont3 = f5;
        _leftTitleFont = fInit;
        _axisLegendFont = fMed;
        _axisSuperFont = fSup;
        }
    /**
     * reScale, like xSkip, moves the left title down one cell and, on screen, stops the bottom
     * strip being kept for x labels.
     */
    public void skipAxisScale(boolean xSkip, boolean ySkip, boolean reScale)
        {
        _skipXScale = xSkip;
        _skipYScale = ySkip;
        _skipRescale = reScale;
        }

    /**
        scale factor applied to the y values and the number of
        fraction digits of the y axis labels.
    */
    public void setYAxisFormat(double scale, int resolution)
        {
        _yScaleFactor = scale;
        _yResolution = resolution;
        }
    public void setKeyPressCallback(StringCallback x)
        {
        _keyPressCallback = x;
        }
    public void setMouseClickCallback(StringCallback x)
        {
        _mouseClickCallback = x;
        }
    /**
     * Prints the panel into a PrintJob by resizing it to the page, painting with the print flag
     * and then restoring the screen size. doEnd false leaves the job open so the caller can print
     * more into it before ending it.
     */
    public void printMyPane(PrintJob pj, boolean doEnd)
        {
        int prevWidth = getWidth();
        int prevHeight = getHeight();

        // getPageResolution is in pixels per inch, so this keeps half an inch on every side.
        int pageMargin = pj.getPageResolution() / 2;
        int pageWidth = pj.getPageDimension().width - (pageMargin * 2);
        int pageHeight = pj.getPageDimension().height - (pageMargin * 2);
        Graphics ps = pj.getGraphics();
        ps.translate(pageMargin, pageMargin);
        // On a portrait page the height follows the panel's aspect ratio: an 800 by 400 panel on a
        // 540-pixel-wide page gets 270 pixels of height. On landscape the full page height is used
        // and the aspect ratio is not kept.
        if (pageWidth < pageHeight)
            {
            // scale preserving aspect ratio
            pageHeight = (int)((double)pageWidth * ((double)prevHeight / (double)prevWidth));
            }
        // Layout reads getWidth and getHeight, so the panel has to take the page size before
        // drawing.
        this.setSize(pageWidth, pageHeight);
        fillinTheDetails(ps, /*makingPostscript=*/true);
        ps.dispose();
        if (doEnd)
            {
            pj.end();
            }
        // Putting the screen size back and repainting also recomputes the region fields that mouse
        // handling reads.
        this.setSize(prevWidth, prevHeight);
        repaint();
        }
    /**
     * Paints everything without calling the JPanel painter; the first fillRect in fillinTheDetails
     * clears the area itself.
     */
    public void paintComponent(Graphics g)
        {
        fillinTheDetails(g, /*makingPostscript=*/false);
        }
    /**
     * Paints in a fixed order: background, top titles, bottom titles, left and right vertical
     * titles, right legend, y axis, x axis, then the clipped data. Each stage shrinks wLeft, wTop,
     * wRight or wBottom, so the order decides how much room each later stage gets.
     * makingPostscript only skips installing the BasicStroke. The method is synchronized, so a
     * print and a screen paint do not interleave their writes to the shared region fields.
     */
    public synchronized void fillinTheDetails(Graphics g, boolean makingPostscript)
        {
        // uninitialized or in transition
        if (g == null)
            {
            // A null Graphics can arrive while the panel is not displayable; nothing is drawn.
            return;
            }

    // the stroke is only set when not printing
        int wXZero = 0;
        int wZ1 = 0;
        int wZ2 = getHeight();
        int wAllMaxX = getWidth();
        // data limits, replaced by decade limits on logarithmic axes
        double dataTop = _top;
        double dataBottom = _bottom;
        double dataLeft = _left;
        double dataRight = _right;

    // initialization of working region
        wLeft = 0;
        wTop = 0;
        wBottom = getHeight();
        wRight = getWidth();
    // clear to background color
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());

    // top center titling
        if (_topTitleText != null)
            {
            g.setColor(_topTitleColor);
            g.setFont(_topTitleFont);
            FontMetrics m = g.getFontMetrics();
            Rectangle2D r = m.getStringBounds(_topTitleText, g);
            // A title wider than the panel is not drawn, but its space is still kept.
            if (r.getWidth() < wAllMaxX - wXZero)
                {
                // Centered horizontally; the baseline sits one string height below wZ1, so the
                // glyphs start at the top edge.
                g.drawString(_topTitleText, (int)(wAllMaxX - wXZero - r.getWidth()) / 2, (int)(wZ1 + r.getHeight()));
                }
            // reserve an extra 20%
            wTop += 1.2 * m.getHeight();
            // wZ1 started at 0, so it now equals wTop and marks where the second line begins.
            wZ1 += wTop;
            if (_topTitleText2 != null)
                {
                g.setColor(_topTitleColor2);
                g.setFont(_topTitleFont2);
                FontMetrics m1 = g.getFontMetrics();
                Rectangle2D r1 = m1.getStringBounds(_topTitleText2, g);
                if (r1.getWidth() < wAllMaxX - wXZero)
                    {
                    g.drawString(_topTitleText2, (int)(wAllMaxX - wXZero - r1.getWidth()) / 2, (int)(wZ1 + r1.getHeight()));
                    }
                // reserve an extra 20%
                wTop += 1.2 * m1.getHeight();
                // wZ1 now marks the lower edge of both lines, where the side titles may start.
                wZ1 = wTop;
                }
            }
        else if (_axisLegendFont != null)
            {
            // allow for half a font height
            g.setFont(_axisLegendFont);
            FontMetrics m = g.getFontMetrics();
            wTop += 0.5 * m.getHeight();
            }

    // bottom center titling
        if (_bottomTitleText != null)
            {
            g.setColor(_bottomTitleColor);
            g.setFont(_bottomTitleFont);
            FontMetrics m = g.getFontMetrics();
            Rectangle2D r = m.getStringBounds(_bottomTitleText, g);
            if (r.getWidth() < wAllMaxX - wXZero)
                {
                // getMaxY is the part of the bounds below the baseline, so subtracting it keeps
                // descenders inside the panel.
                g.drawString(_bottomTitleText, (int)(wAllMaxX - wXZero - r.getWidth()) / 2, (int)(wZ2 - r.getMaxY()));
                }
            // Each bottom line takes one font height off the region and raises wZ2, so the next
            // line is drawn just above it.
            wBottom -= m.getHeight();
            wZ2 -= m.getHeight();
            if (_bottomTitleText2 != null)
                {
                g.setColor(_bottomTitleColor2);
                g.setFont(_bottomTitleFont2);
                FontMetrics m2 = g.getFontMetrics();
                Rectangle2D r2 = m2.getStringBounds(_bottomTitleText2, g);
                if (r2.getWidth() < wAllMaxX - wXZero)
                    {
                    g.drawString(_bottomTitleText2, (int)(wAllMaxX - wXZero - r2.getWidth()) / 2, (int)(wZ2 - r2.getMaxY()));
                    }
                wBottom -= m2.getHeight();
                wZ2 -= m2.getHeight();
                if (_bottomTitleText3 != null)
                    {
                    g.setColor(_bottomTitleColor3);
                    g.setFont(_bottomTitleFont3);
                    FontMetrics m3 = g.getFontMetrics();
                    Rectangle2D r3 = m3.getStringBounds(_bottomTitleText3, g);
                    if (r3.getWidth() < wAllMaxX - wXZero)
                        {
                        g.drawString(_bottomTitleText3, (int)(wAllMaxX - wXZero - r3.getWidth()) / 2, (int)(wZ2 - r3.getMaxY()));
                        }
                    wBottom -= m3.getHeight();
                    wZ2 -= m3.getHeight();
                    }
                }
            }
        else if (_axisLegendFont != null)
            {
            // allow for half a font height
            g.setFont(_axisLegendFont);
            FontMetrics m = g.getFontMetrics();
            wBottom -= 0.5 * m.getHeight();
            }

        if (_leftTitleText != null)
            {
            g.setColor(_leftTitleColor);
            g.setFont(_leftTitleFont);
            FontMetrics m = g.getFontMetrics();
            // Each character gets a cell three quarters of the string height tall, which stacks
            // the letters tighter than full line spacing.
            double cellsW = m.getStringBounds(_leftTitleText, g).getHeight() * 3.0 / 4.0;
            // Centers the column between wZ1 and wZ2, then moves it up one cell. With wZ1 30, wZ2
            // 330, 12-pixel cells and 5 letters: (300 - 60) / 2 + 30 - 12 = 138 for the first
            // baseline, then 150, 162 and so on.
            double baseY = (wZ2 - wZ1 - cellsW * _leftTitleText.length()) / 2.0 + wZ1 - cellsW;

            // shift down when there is no top title
            if (_topTitleText == null)
                {
                baseY += cellsW;
                }
            // Without the x label strip the plot reaches lower, so the column moves down one more
            // cell.
            if (_skipXScale || _skipRescale)
                {
                baseY += cellsW;
                }

            // center the single letters on the widest one
            char [] ca = _leftTitleText.toCharArray();
            int vWidth = 0;
            for(int i=0; i<_leftTitleText.length(); i++)
                {
                int w = m.charWidth(ca[i]);
                if (w > vWidth)
                    {
                    vWidth = w;
                    }
                }

            // this is always vertical, drawn only if the title will fit
            if (_leftTitleText.length() * cellsW < wZ2 - wZ1)
                {
                for(int i=0; i<_leftTitleText.length(); i++)
                    {
                    // Every character is centered on x = vWidth, so the column's axis lies one
                    // widest-character width from the left edge, inside the 2 * vWidth margin kept
                    // below.
                    g.drawChars(ca, i, 1, wXZero + vWidth - (m.charWidth(ca[i]) / 2), (int)(baseY + cellsW * i));
                    }
                }
            // reserve a margin space on the left
            wLeft += 2 * vWidth;
            }
        if (_rightTitleText != null)
            {
            g.setColor(_rightTitleColor);
            g.setFont(_rightTitleFont);
            FontMetrics m = g.getFontMetrics();
            // Same cell and centering rules as the left title, but without the shifts for a
            // missing top title or skipped x labels.
            double cellsW = m.getStringBounds(_rightTitleText, g).getHeight() * 3.0 / 4.0;
            double baseY = (wZ2 - wZ1 - cellsW * _rightTitleText.length()) / 2.0 + wZ1 - cellsW;

            // center the single letters on the widest one
            char [] ca = _rightTitleText.toCharArray();
            int vWidth = 0;
            for(int i=0; i<_rightTitleText.length(); i++)
                {
                int w = m.charWidth(ca[i]);
                if (w > vWidth)
                    {
                    vWidth = w;
                    }
                }

            // this is always vertical, drawn only if the title will fit
            if (_rightTitleText.length() * cellsW < wZ2 - wZ1)
                {
                for(int i=0; i<_rightTitleText.length(); i++)
                    {
                    // Centered one widest-character width in from the panel's right edge.
                    g.drawChars(ca, i, 1, wAllMaxX - vWidth - (m.charWidth(ca[i]) / 2), (int)(baseY + cellsW * i));
                    }
                }
            // reserve a margin space on the right
            wRight -= 2 * vWidth;
            }
        // else if NO right side title is present, leave room for the right side axis label.
        else if (_axisLegendFont != null)
            {
            // allow for half a font height
            g.setFont(_axisLegendFont);
            FontMetrics m = g.getFontMetrics();
            wRight -= 0.5 * m.getHeight();
            }

        if (_extendedRightLegendFont != null &&
            _extendedRightLegendColor != null &&
            _extendedRightLegendText != null)
            {
            // need to find the longest line
            double longest = 0.0;
            g.setFont(_extendedRightLegendFont);
            FontMetrics m = g.getFontMetrics();
            for (int i=0; i<_extendedRightLegendText.length; i++)
                {
                Rectangle2D r = m.getStringBounds(_extendedRightLegendText[i], g);
                // preserve one space padding on each side
                if (r.getWidth() + (2 * m.charWidth(' ')) > longest)
                    {
                    longest = r.getWidth() + (2 * m.charWidth(' '));
                    }
                }
            // narrow the plot region to make room for the legend, centered vertically
            wRight -= longest;
            // Centers the block vertically in the region: with a region from 20 to 420 and three
            // 16-pixel lines, (440 - 48) / 2 = 196 is the first baseline.
            int y = (wBottom + wTop - m.getHeight() * _extendedRightLegendText.length) / 2;
            g.setColor(_extendedRightLegendColor);
            // call out all the lines
            for (int i=0; i< _extendedRightLegendText.length; i++)
                {
                m.getStringBounds(" " + _extendedRightLegendText[i], g);
                // Text starts one space right of the narrowed region's edge, inside the strip just
                // taken from it.
                g.drawString(_extendedRightLegendText[i], wRight + m.charWidth(' '), y + m.getHeight() * i);
                }
            }

        // Order matters here: the bottom label strip is taken first, then the y branch moves wLeft
        // by the label width, and only then are the x ticks placed against the final wLeft and
        // wBottom.
        if (_drawAxes)
            {
            if (_sps > 0.0 && _axisLegendFont != null)
                {
                // reserve room for the x scale labels unless they are skipped
                g.setFont(_axisLegendFont);
                FontMetrics ml = g.getFontMetrics();
                // On screen the x label strip is kept only when x labels are neither skipped nor
                // suppressed by the rescale flag.
                if (!_skipXScale && !_skipRescale)
                    {
                    wBottom -= ml.getHeight();
                    }
                }
            g.setColor(_majorLineColor);

            // The labelled y scale needs a sample rate, the axis font, a positive y scale factor
            // and a nonzero y span. The nonzero span also keeps the step search below finite.
            if (_sps > 0.0 && _axisLegendFont != null && _yScaleFactor > 0.0 && _top != _bottom)
                {
                g.setFont(_axisLegendFont);
                FontMetrics ml = g.getFontMetrics();

                if (!_logY)
                    {
                    // dTV is the raw bottom and dBV the raw top; both are multiplied by
                    // _yScaleFactor before use, so ticks fall on round labelled values rather than
                    // round raw ones.
                    double dTV = _bottom;
                    double dBV = _top;
                    double dG = Math.abs((dBV - dTV) * _yScaleFactor);
                    // find the starting major power of ten
                    double dM = 1e-8;
                    // dM ends at the smallest power of ten, counting up from 1e-8, that is at
                    // least the labelled span.
                    while (dM < dG)
                        {
                        dM *= 10.0;
                        }
                    // divide the major step by 2, 2.5 and 2 in turn until there are at least 4 divisions
                    int yOneScaleType = 0;
                    // A span of 37 starts at 100 (0.37 divisions), then steps to 50, 20, 10 and 5,
                    // where 37 / 5 = 7.4 divisions ends the loop; the minor step is then 1.
                    while (dG / dM < 4.0)
                        {
                        if (yOneScaleType == 0)
                            {
                            dM /= 2.0;
                            yOneScaleType++;
                            }
                        else if (yOneScaleType == 1)
                            {
                            dM /= 2.5;
                            yOneScaleType++;
                            }
                        else
                            {
                            dM /= 2.0;
                            yOneScaleType = 0;
                            }
                        }
                    // the dashes are one fifth the major
                    double yDiv = dM / 5.0;
                    double scaledBottom = dTV * _yScaleFactor;
                    // align the first major value towards scale zero
                    double firstMajor = (int)(scaledBottom / dM) * dM;
                    double scaledTop = dBV * _yScaleFactor;
                    // Pixels per labelled unit, used to place every tick and label row.
                    double yInc = (wBottom - wTop) / (scaledTop - scaledBottom);
                    double labelWidth = 0.0;
                    DecimalFormat myDF = new DecimalFormat();
                    // Fixed digits and no grouping make every label the same shape, for example
                    // 12.50 for two digits.
                    myDF.setMinimumFractionDigits(_yResolution);
                    myDF.setMaximumFractionDigits(_yResolution);
                    myDF.setGroupingUsed(false);
                    // find how much room the labels need
                    if (!_skipYScale)
                        {
                        // Only the labels that will be drawn are measured, skipping values below
                        // the bottom.
                        for (double v = firstMajor; v <= scaledTop; v += dM)
                            {
                            if (v < scaledBottom)
                                {
                                continue;
                                }
                            Rectangle2D rT = ml.getStringBounds(myDF.format(v), g);
                            if (rT.getWidth() + (2 * ml.charWidth(' ')) > labelWidth)
                                {
                                labelWidth = rT.getWidth() + (2 * ml.charWidth(' '));
                                }
                            }
                        }
                    // The widest label plus two spaces comes off the left of the region before the
                    // left and right borders are drawn.
                    wLeft += labelWidth;
                    g.drawLine(wLeft, wBottom, wLeft, wTop);
                    g.drawLine(wRight, wBottom, wRight, wTop);
                    g.setColor(_minorLineColor);
                    // Ticks are half an axis-font line long, drawn inward from the left border.
                    int tickLength = ml.getHeight() / 2;
                    // Counts the minor rows that can be remembered: a labelled span from 1.5 to
                    // 12.5 with minor step 1 starts at 1 and gives (12.5 - 1) / 1 + 1 = 12 slots.
                    double firstMinor = (int)(scaledBottom / yDiv) * yDiv;
                    int minorCount = (int)((scaledTop - firstMinor) / yDiv) + 1;
                    int [] minorPels = new int[minorCount];
                    for (int i=0; i<minorCount; i++)
                        {
                        minorPels[i] = Integer.MIN_VALUE;
                        }
                    // draw the minor dashes
                    int minorIx = 0;
                    for (double v = firstMinor; v <= scaledTop; v += yDiv)
                        {
                        if (v < scaledBottom)
                            {
                            continue;
                            }
                        // Pixel rows grow downward, so scaledBottom maps to wBottom and larger
                        // values move up.
                        int yPel = (int)(wBottom - (v - scaledBottom) * yInc);
                        if (minorIx < minorCount)
                            {
                            minorPels[minorIx++] = yPel;
                            if (_gridMode)
                                {
                                g.drawLine(wLeft, yPel, wRight, yPel);
                                }
                            else
                                {
                                g.drawLine(wLeft, yPel, wLeft + tickLength, yPel);
                                }
                            }
                        }
                    g.setColor(_majorLineColor);
                    // draw the major lines and the labels that do not overlap
                    int lastYPel = Integer.MAX_VALUE;
                    for (double v = firstMajor; v <= scaledTop; v += dM)
                        {
                        String aString = myDF.format(v) + " ";
                        Rectangle2D rT = ml.getStringBounds(aString, g);
                        if (v < scaledBottom)
                            {
                            continue;
                            }
                        int yPel = (int)(wBottom - (v - scaledBottom) * yInc);
                        // snap to a minor dash within a pixel so the lines coincide
                        for (int i=0; i<minorCount; i++)
                            {
                            // A difference under 2 means the rows are at most one pixel apart. The
                            // two loops add yDiv and dM separately, so their rounding can differ,
                            // and snapping keeps a major line from sitting one pixel off its minor
                            // line.
                            if (Math.abs(minorPels[i] - yPel) < 2)
                                {
                                yPel = minorPels[i];
                                break;
                                }
                            }
                        if (_gridMode)
                            {
                            g.drawLine(wLeft, yPel, wRight, yPel);
                            }
                        else
                            {
                            g.drawLine(wLeft, yPel, wLeft + tickLength, yPel);
                            }
                        // Rows shrink going up, so a label is drawn only when its row is at least
                        // one label height above the last labelled row; crowded majors keep their
                        // line but lose their text.
                        if (yPel <= lastYPel - rT.getHeight())
                            {
                            if (!_skipYScale)
                                {
                                // The label, including its trailing space, ends at wLeft; adding
                                // half the height puts the baseline roughly centered on the row.
                                g.drawString(aString, (int)(wLeft - rT.getWidth()), (int)(yPel + rT.getHeight() / 2.0));
                                }
                            lastYPel = yPel;
                            }
                        }
                    }
                else
                    {
                    // Widens the labelled span to whole decades with one spare on each side: a top
                    // of 50 and bottom of 0.2 with factor 10 become 500 and 2, giving decades 4
                    // and -1, so 5 decades share the height.
                    dataTop = Math.ceil(Math.log10(_top * _yScaleFactor) / log10) + 1.0;
                    dataBottom = Math.floor(Math.log10(_bottom * _yScaleFactor) / log10) - 1.0;
                    int decadeCount = (int)(dataTop - dataBottom);
                    // Pixels per decade, for example 400 / 5 = 80.
                    double yInc = (double)(wBottom - wTop) / decadeCount;
                    // calculate the space needed for the markings
                    double markerWidth = 0.0;
                    if (!_skipYScale)
                        {
                        for (int look=0; look < decadeCount; look++)
                            {
                            // Label width is estimated from plain text of "10" followed by the
                            // exponent, before the exponent is set in the smaller super font.
                            Rectangle2D r = ml.getStringBounds("10" + (int)(dataBottom + look), g);
                            if (r.getWidth() + (2 * ml.charWidth(' ')) > markerWidth)
                                {
                                markerWidth = r.getWidth() + (2 * ml.charWidth(' '));
                                }
                            }
                        }
                    wLeft += markerWidth;
                    g.drawLine(wLeft, wBottom, wLeft, wTop);
                    g.drawLine(wRight, wBottom, wRight, wTop);
                    int tickLength = ml.getHeight() / 2;

                    // dec runs up to decadeCount inclusive so the top border gets its major line.
                    // fract 1 draws a decade line and 2 to 10 draw the minor lines at 2, 3 and so
                    // on up to 10 times that decade.
                    for(int dec=0; dec <= decadeCount; dec++)
                        {
                        for(int fract=1; fract < 11; fract++)
                            {
                            if (fract == 1)
                                {
                                g.setColor(_majorLineColor);
                                }
                            else
                                {
                                // the last decade only gets its major line
                                if (dec == decadeCount)
                                    {
                                    break;
                                    }
                                g.setColor(_minorLineColor);
                                }
                            // log10(fract * 10^dec) is dec plus log10(fract), so fract 2 in decade
                            // 1 sits 1.301 decades above wBottom, or 104 pixels at 80 per decade.
                            int yPel = (int)(wBottom - yInc * Math.log10(fract * Math.pow(10.0, dec)) / log10);
                            if (_gridMode)
                                {
                                g.drawLine(wLeft, yPel, wRight, yPel);
                                }
                            else
                                {
                                g.drawLine(wLeft, yPel, wLeft + tickLength, yPel);
                                }
                            if (fract == 1 && !_skipYScale)
                                {
                                // the decade label is "10" with the exponent as superscript
                                g.setFont(_axisLegendFont);
                                FontMetrics ml2 = g.getFontMetrics();
                                Rectangle2D r = ml2.getStringBounds("10", g);
                                int spaceWidth = ml2.charWidth(' ');
                                g.setFont(_axisSuperFont);
                                FontMetrics ml3 = g.getFontMetrics();
                                // The exponent is the decade offset plus dataBottom, so the lowest
                                // line reads 10 to the -1 in the example above.
                                String theLabel = "" + (int)(dataBottom + dec);
                                Rectangle2D r2 = ml3.getStringBounds(theLabel, g);
                                g.setFont(_axisLegendFont);
                                g.getFontMetrics();
                                // "10" ends one space plus the exponent's width left of wLeft, and
                                // the exponent follows. The exponent's baseline is a quarter of
                                // its height below the row instead of a half, which raises it as a
                                // superscript.
                                g.drawString("10", (int)(wLeft - r.getWidth() - r2.getWidth() - spaceWidth), (int)(yPel + r.getHeight() / 2.0));
                                g.setFont(_axisSuperFont);
                                g.getFontMetrics();
                                g.drawString(theLabel, (int)(wLeft - r2.getWidth() - spaceWidth), (int)(yPel + r2.getHeight() / 4.0));
                                }
                            }
                        }
                    // restore the axis font
                    g.setFont(_axisLegendFont);
                    g.getFontMetrics();
                    }
                }
            else
                {
                // Without a labelled scale only the left and right borders are drawn.
                g.drawLine(wLeft, wBottom, wLeft, wTop);
                g.drawLine(wRight, wBottom, wRight, wTop);
                }
            g.setColor(_majorLineColor);
            if (_sps > 0.0 && _axisLegendFont != null)
                {
                g.setFont(_axisLegendFont);
                FontMetrics ml = g.getFontMetrics();
                // Top and bottom borders span the final region, after the y branch has set wLeft.
                g.drawLine(wLeft, wBottom, wRight, wBottom);
                g.drawLine(wLeft, wTop, wRight, wTop);
                if (!_logX)
                    {
                    double dfLeft, dfRight;
                    // In alternate mode the limits are already frequencies or periods, so they are
                    // labelled as they are.
                    if (!_alternateData)
                        {
                        // time in seconds
                        dfLeft = _left / _sps;
                        dfRight = _right / _sps;
                        }
                    else
                        {
                        dfLeft = _left;
                        dfRight = _right;
                        }
                    // Requires _left and _right to differ, since the step search below needs a
                    // positive span.
                    double dG = Math.abs(dfRight - dfLeft);
                    // find the starting major power of ten
                    double dM = 1e-7;
                    while (dM < dG)
                        {
                        dM *= 10.0;
                        }
                    // divide the major step by 2, 2.5 and 2 in turn until there are at least 4 divisions
                    int xOneScaleType = 0;
                    while (dG / dM < 4.0)
                        {
                        if (xOneScaleType == 0)
                            {
                            dM /= 2.0;
                            xOneScaleType++;
                            }
                        else if (xOneScaleType == 1)
                            {
                            dM /= 2.5;
                            xOneScaleType++;
                            }
                        else
                            {
                            dM /= 2.0;
                            xOneScaleType = 0;
                            }
                        }
                    // the dashes are one fifth the major
                    double xDiv = dM / 5.0;
                    // Truncation toward zero puts the first minor at or below the left limit for
                    // positive values; ticks before dfLeft are skipped.
                    double firstMinor = (int)(dfLeft / xDiv) * xDiv;
                    // Pixels per second in data mode, or per frequency unit in alternate mode.
                    double xInc = (wRight - wLeft) / (dfRight - dfLeft);
                    int tickLength = ml.getHeight() / 2;
                    g.setColor(_minorLineColor);
                    for (double v = firstMinor; v <= dfRight; v += xDiv)
                        {
                        if (v < dfLeft)
                            {
                            continue;
                            }
                        int xPel = (int)(wLeft + (v - dfLeft) * xInc);
                        if (_gridMode)
                            {
                            g.drawLine(xPel, wBottom, xPel, wTop);
                            }
                        else
                            {
                            g.drawLine(xPel, wBottom, xPel, wBottom - tickLength);
                            }
                        }
                    g.setColor(_majorLineColor);
                    double firstMajor = (int)(dfLeft / dM) * dM;
                    // Pixel gap between major lines: a 0.5 s step at 120 pixels per second gives
                    // 60.
                    int majorSpacing = (int)(dM * xInc);
                    // The loop variable below is the field itself, so the chosen count stays for
                    // stopMotion. If even zero digits are too wide, the loop ends at -1 and no
                    // major lines or labels are drawn.
                    _xResolution = 0;
                    DecimalFormat myDF = new DecimalFormat();
                    // use the most fraction digits for which all labels fit between the major lines
                    for (_xResolution = 3; _xResolution >= 0; _xResolution--)
                        {
                        myDF.setMinimumFractionDigits(_xResolution);
                        myDF.setMaximumFractionDigits(_xResolution);
                        myDF.setGroupingUsed(false);
                        boolean tooWide = false;
                        for (double v = firstMajor; v <= dfRight; v += dM)
                            {
                            // Every major value from firstMajor is measured, including one left of
                            // the region, with a space of padding on each side.
                            if (ml.getStringBounds(myDF.format(v), g).getWidth() + (2 * ml.charWidth(' ')) > majorSpacing)
                                {
                                tooWide = true;
                                break;
                                }
                            }
                        if (!tooWide)
                            {
                            break;
                            }
                        }
                    if (_xResolution >= 0)
                        {
                        for (double v = firstMajor; v <= dfRight; v += dM)
                            {
                            if (v < dfLeft)
                                {
                                continue;
                                }
                            int xPel = (int)(wLeft + (v - dfLeft) * xInc);
                            if (_gridMode)
                                {
                                g.drawLine(xPel, wBottom, xPel, wTop);
                                }
                            else
                                {
                                g.drawLine(xPel, wBottom, xPel, wBottom - tickLength);
                                }
                            String aString = myDF.format(v);
                            Rectangle2D r = ml.getStringBounds(aString, g);
                            // A label is drawn centered on its line only when its right half ends
                            // before wRight; the left side is not tested.
                            if (xPel + (int)r.getWidth() / 2 < wRight && !_skipXScale)
                                {
                                // The baseline is one font height below wBottom, inside the strip
                                // taken earlier for x labels.
                                g.drawString(aString, xPel - (int)r.getWidth() / 2, wBottom + ml.getHeight());
                                }
                            }
                        }
                    }
                else
                    {
                    // Decade margins for each end. With _left 0.5, _right 100 and margin 1, the
                    // left gets 0 and the right 1, so the decades run from -1 to 3, four in all.
                    double marginL = adjustLM(Math.log10(_left) / log10);
                    double marginR = adjustRM(Math.log10(_right) / log10);
                    // For periods the two margins swap ends and both limits move one decade lower.
                    if (!_periods)
                        {
                        dataLeft = Math.floor(Math.log10(_left) / log10) - marginL;
                        dataRight = Math.ceil(Math.log10(_right) / log10) + marginR;
                        }
                    else
                        {
                        dataLeft = Math.floor(Math.log10(_left) / log10) - marginR - 1.0;
                        dataRight = Math.ceil(Math.log10(_right) / log10) + marginL - 1.0;
                        }
                    // Equal limits would leave no decades to divide the width by, so one decade is
                    // added: on the right for frequencies, on the left for periods.
                    if (dataLeft == dataRight)
                        {
                        if (!_periods)
                            {
                            dataRight += 1.0;
                            }
                        else
                            {
                            dataLeft -= 1.0;
                            }
                        }
                    int decadeCount = (int)(dataRight - dataLeft);
                    // Pixels per decade, for example 400 / 4 = 100.
                    double xInc = (double)(wRight - wLeft) / decadeCount;
                    int tickLength = ml.getHeight() / 2;
                    for(int dec=0; dec <= decadeCount; dec++)
                        {
                        for(int fract=1; fract < 11; fract++)
                            {
                            if (fract == 1)
                                {
                                g.setColor(_majorLineColor);
                                }
                            else
                                {
                                // the last decade only gets its major line
                                if (dec == decadeCount)
                                    {
                                    break;
                                    }
                                g.setColor(_minorLineColor);
                                }
                            // Same decade placement as the logarithmic y axis, measured rightward
                            // from wLeft.
                            int xPel = (int)(wLeft + xInc * Math.log10(fract * Math.pow(10.0, dec)) / log10);
                            if (_gridMode)
                                {
                                g.drawLine(xPel, wBottom, xPel, wTop);
                                }
                            else
                                {
                                g.drawLine(xPel, wBottom, xPel, wBottom - tickLength);
                                }
                            if (fract == 1 && !_skipXScale)
                                {
                                // the decade label is "10" with the exponent as superscript
                                g.setFont(_axisLegendFont);
                                Rectangle2D r = g.getFontMetrics().getStringBounds("10", g);
                                g.setFont(_axisSuperFont);
                                FontMetrics ml3 = g.getFontMetrics();
                                String theLabel = "" + (int)(dataLeft + dec);
                                Rectangle2D r2 = ml3.getStringBounds(theLabel, g);
                                // The pair of "10" and exponent is drawn only when its right half
                                // ends before wRight.
                                if (xPel + (int)(r.getWidth() + r2.getWidth()) / 2 < wRight)
                                    {
                                    g.setFont(_axisLegendFont);
                                    FontMetrics ml4 = g.getFontMetrics();
                                    // The pair is centered on the line; the exponent starts where
                                    // "10" ends, and its smaller font puts its baseline at a
                                    // smaller height below wBottom, raising it.
                                    g.drawString("10", xPel - (int)(r.getWidth() + r2.getWidth()) / 2, wBottom + ml4.getHeight());
                                    g.setFont(_axisSuperFont);
                                    FontMetrics ml5 = g.getFontMetrics();
                                    g.drawString(theLabel, xPel - (int)((r.getWidth() + r2.getWidth()) / 2.0 - r.getWidth()), wBottom + ml5.getHeight());
                                    }
                                }
                            }
                        }
                    // restore the axis font
                    g.setFont(_axisLegendFont);
                    g.getFontMetrics();
                    }
                }
            else
                {
                g.drawLine(wLeft, wBottom, wRight, wBottom);
                g.drawLine(wLeft, wTop, wRight, wTop);
                }
            }

    // Everything after this is clipped to the final region, so samples outside the limits are cut
    // at the borders.
    g.setClip(wLeft, wTop, wRight - wLeft, wBottom - wTop);
/**************************************** DATA DRAW ************************************/
	for(int dSC = 0;dSC < _numberOfSeries; dSC++)
        {
        // A series with no primary set is skipped even in alternate mode, where that set is not
        // otherwise drawn.
        if (_dataSet[dSC] == null)
            {
            continue;
            }

        BasicStroke ts;
        // Solid lines get round caps and joins. Dashed lines use square caps with miter joins,
        // since a round cap would spill into each gap.
        if (_lineDashing[dSC] <= 0)
            {
            ts = new BasicStroke(_lineThickness[dSC], BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
            }
        else
            {
            float [] mArray = new float[1];
            mArray[0] = (float)_lineDashing[dSC];
            // The one-element dash array makes each dash and gap the same length; 10 is the miter
            // limit, and the pattern starts at phase 0.
            ts = new BasicStroke(_lineThickness[dSC], BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, mArray, 0.0f);
            }
        // On the print path the Graphics2D cast and the stroke are skipped, so printed lines keep
        // the default stroke.
        if (!makingPostscript)
            {
            ((Graphics2D)g).setStroke(ts);
            }

        double yScale;
        if (!_logY)
            {
            // Linear y: pixels per raw unit; _yScaleFactor affects only the labels, not where data
            // is drawn.
            yScale = (wBottom - wTop) / (_top - _bottom);
            }
        else
            {
            // Same decade limits as the axis, computed again so the mapping matches even when the
            // axis branch did not run.
            dataTop = Math.ceil(Math.log10(_top * _yScaleFactor) / log10) + 1.0;
            dataBottom = Math.floor(Math.log10(_bottom * _yScaleFactor) / log10) - 1.0;
            yScale = (double)(wBottom - wTop) / (int)(dataTop - dataBottom);
            }
        double xScale;
        if (!_logX)
            {
            xScale = (wRight - wLeft) / (_right - _left);
            }
        else
            {
            // Logarithmic x uses dataLeft and dataRight. They hold decade limits only if the
            // logarithmic x axis was drawn above; otherwise they still hold the raw limits.
            xScale = (double)(wRight - wLeft) / (int)(dataRight - dataLeft);
            }
        g.setColor(_dataColor[dSC]);

        // see if we're looking for periods
        int prop = 0;
        if (_periods)
            {
            prop = 1;
            }
        double lastDs;
        double firstX;
        double firstY;
        if(!_alternateData)
            {
            // data oriented
            lastDs = 0.0;
            // Sample 0 is placed _left samples left of wLeft: with _left 100 and 2 pixels per
            // sample it falls 200 pixels outside, where the clip cuts it.
            firstX = (0.0 - _left) * xScale + wLeft;
            firstY = dataYScaling(_dataSet[dSC], 0, yScale, wTop, dataTop);
            }
        else
            {
            // A series lacking either set is skipped; later series are still drawn.
            if (_alternatesDataSet[prop][dSC] == null ||
                _frequenciesDataSet[prop][dSC] == null)
                {
                continue;
                }
            // The previous-position value starts at the first frequency and then takes loop
            // indexes, as in the data branches.
            lastDs = _frequenciesDataSet[prop][dSC].valueAt(0);
            firstX = dataXScaling(_frequenciesDataSet[prop][dSC], 0, xScale, wLeft, dataLeft);
            firstY = dataYScaling(_alternatesDataSet[prop][dSC], 0, yScale, wTop, dataTop);
            }
        int n;
        int [] xPoints;
        int [] yPoints;
        // In step mode each sample is held flat until the next x, then the line jumps to the new
        // value.
        if(_dacMode && !_alternateData)
            {
            // step shaped, each sample is held until the next one
            n = 0;
            // Twice the point count fits the first point plus two per later sample: 3 samples need
            // 5 points, (x0,y0), (x1,y0), (x1,y1), (x2,y1) and (x2,y2).
            xPoints = new int[_dataSet[dSC].points()*2];
            yPoints = new int[_dataSet[dSC].points()*2];
            xPoints[n] = (int)Math.round(firstX);
            yPoints[n++] = (int)Math.round(firstY);
            for(int j=1; j < _dataSet[dSC].points(); j++)
                {
                double nX = (j - _left) * xScale + wLeft;
                double nY = dataYScaling(_dataSet[dSC], j, yScale, wTop, dataTop);
                // A sample is left out only when the previous index is below _left and this one is
                // beyond _right; every other sample is kept and the clip trims the rest.
                if (lastDs >= _left || j <= _right)
                    {
                    if (n >= xPoints.length)
                        {
                        break;
                        }
                    // The first point of the pair keeps the previous y, drawing the flat step; the
                    // second drops to the new value.
                    xPoints[n] = (int)Math.round(nX);
                    yPoints[n++] = (int)Math.round(firstY);
                    xPoints[n] = (int)Math.round(nX);
                    yPoints[n++] = (int)Math.round(nY);
                    }
                lastDs = j;
                firstX = nX;
                firstY = nY;
                }
            }
        else if (!_alternateData)
            {
            n = 0;
            xPoints = new int[_dataSet[dSC].points()];
            yPoints = new int[_dataSet[dSC].points()];
            xPoints[n] = (int)Math.round(firstX);
            yPoints[n++] = (int)Math.round(firstY);

            for(int j=1; j < _dataSet[dSC].points(); j++)
                {
                // Sample j lies j - _left samples right of wLeft.
                double nX = (j - _left) * xScale + wLeft;
                double nY = dataYScaling(_dataSet[dSC], j, yScale, wTop, dataTop);
                if (lastDs >= _left || j <= _right)
                    {
                    if (n >= xPoints.length)
                        {
                        break;
                        }
                    xPoints[n] = (int)Math.round(nX);
                    yPoints[n++] = (int)Math.round(nY);
                    }
                lastDs = j;
                firstX = nX;
                firstY = nY;
                }
            }
        else
            {
            // spectra oriented
            n = 0;
            // Sized by the frequency row; the alternate row must have at least as many points,
            // since it is read at the same indexes.
            xPoints = new int[_frequenciesDataSet[prop][dSC].points()];
            yPoints = new int[_frequenciesDataSet[prop][dSC].points()];
            xPoints[n] = (int)Math.round(firstX);
            yPoints[n++] = (int)Math.round(firstY);

            for(int j=1; j<_frequenciesDataSet[prop][dSC].points(); j++)
                {
                // x comes from the frequency or period row and y from the alternate row at the
                // same index; the reversed rows keep them paired.
                double nX = dataXScaling(_frequenciesDataSet[prop][dSC], j, xScale, wLeft, dataLeft);
                double nY = dataYScaling(_alternatesDataSet[prop][dSC], j, yScale, wTop, dataTop);
                if (lastDs >= _left || j <= _right)
                    {
                    xPoints[n] = (int)Math.round(nX);
                    yPoints[n++] = (int)Math.round(nY);
                    }
                lastDs = j;
                firstX = nX;
                firstY = nY;
                }
            }
        if (_circleRadius[dSC] <= 0)
            {
            // Only the first n points are joined, so arrays longer than n are fine.
            g.drawPolyline(xPoints, yPoints, n);
            }
        else
            {
            for (int qq=0; qq<n; qq++)
                {
                // Each circle is 2r + 1 pixels across, centered on its point: radius 3 gives a
                // 7-pixel circle starting 3 pixels up and left.
                g.drawOval(xPoints[qq] - _circleRadius[dSC], yPoints[qq] - _circleRadius[dSC], (_circleRadius[dSC] * 2) + 1, (_circleRadius[dSC] * 2) + 1);
                }
            }
		}
    }
    /**
     * Paints onto a caller's Graphics2D, such as a print page or an image, without resizing the
     * panel.
     */
    public void paintContent(Graphics2D g2, int printWidth, int printHeight)
        {
        fillinTheDetails(g2, printWidth, printHeight);
        }
    /**
     * Runs the same stages and region arithmetic as the screen overload. Layout still comes from
     * the panel's own width and height, and only the background fill uses printWidth and
     * printHeight. The stroke is always installed. Side titles use full-height cells and keep four
     * widest-character widths. The x label strip is always kept, and y and x labels are drawn
     * whatever the skip flags say.
     */
    public synchronized void fillinTheDetails(Graphics2D g, int printWidth, int printHeight)
        {
        // uninitialized or in transition
        if (g == null)
            {
            return;
            }

        int wZ1 = 0;
        int wZ2 = getHeight();
        int wXZero = 0;
        int wAllMaxX = getWidth();
        // data limits, replaced by decade limits on logarithmic axes
        double dataTop = _top;
        double dataBottom = _bottom;
        double dataLeft = _left;
        double dataRight = _right;

    // initialization of working region
        wTop = 0;
        wBottom = getHeight();
        wLeft = 0;
        wRight = getWidth();
    // clear to background color
        g.setColor(getBackground());
        // Clears the target's full print area, which may be larger than the region laid out from
        // the panel size.
        g.fillRect(0, 0, printWidth, printHeight);

    // top center titling
        if (_topTitleText != null)
            {
            g.setColor(_topTitleColor);
            g.setFont(_topTitleFont);
            FontMetrics m = g.getFontMetrics();
            Rectangle2D r = m.getStringBounds(_topTitleText, g);
            if (r.getWidth() < wAllMaxX - wXZero)
                {
                g.drawString(_topTitleText, (int)(wAllMaxX - wXZero - r.getWidth()) / 2, (int)(wZ1 + r.getHeight()));
                }
            // reserve an extra 20%
            wTop += 1.2 * m.getHeight();
            // wZ1 began at 0, so it now equals wTop, the lower edge of the first title line.
            wZ1 += wTop;
            if (_topTitleText2 != null)
                {
                g.setColor(_topTitleColor2);
                g.setFont(_topTitleFont2);
                FontMetrics m1 = g.getFontMetrics();
                Rectangle2D r1 = m1.getStringBounds(_topTitleText2, g);
                if (r1.getWidth() < wAllMaxX - wXZero)
                    {
                    g.drawString(_topTitleText2, (int)(wAllMaxX - wXZero - r1.getWidth()) / 2, (int)(wZ1 + r1.getHeight()));
                    }
                // reserve an extra 20%
                wTop += 1.2 * m1.getHeight();
                wZ1 = wTop;
                }
            }
        else if (_axisLegendFont != null)
            {
            // allow for half a font height
            g.setFont(_axisLegendFont);
            FontMetrics m = g.getFontMetrics();
            wTop += 0.5 * m.getHeight();
            }

    // bottom center titling
        if (_bottomTitleText != null)
            {
            g.setColor(_bottomTitleColor);
            g.setFont(_bottomTitleFont);
            FontMetrics m = g.getFontMetrics();
            Rectangle2D r = m.getStringBounds(_bottomTitleText, g);
            if (r.getWidth() < wAllMaxX - wXZero)
                {
                // The baseline is raised by the descent so descenders stay inside the panel.
                g.drawString(_bottomTitleText, (int)(wAllMaxX - wXZero - r.getWidth()) / 2, (int)(wZ2 - r.getMaxY()));
                }
            // Each bottom line takes one font height and raises wZ2 for the line above it.
            wBottom -= m.getHeight();
            wZ2 -= m.getHeight();
            if (_bottomTitleText2 != null)
                {
                g.setColor(_bottomTitleColor2);
                g.setFont(_bottomTitleFont2);
                FontMetrics m2 = g.getFontMetrics();
                Rectangle2D r2 = m2.getStringBounds(_bottomTitleText2, g);
                if (r2.getWidth() < wAllMaxX - wXZero)
                    {
                    g.drawString(_bottomTitleText2, (int)(wAllMaxX - wXZero - r2.getWidth()) / 2, (int)(wZ2 - r2.getMaxY()));
                    }
                wBottom -= m2.getHeight();
                wZ2 -= m2.getHeight();
                if (_bottomTitleText3 != null)
                    {
                    g.setColor(_bottomTitleColor3);
                    g.setFont(_bottomTitleFont3);
                    FontMetrics m3 = g.getFontMetrics();
                    Rectangle2D r3 = m3.getStringBounds(_bottomTitleText3, g);
                    if (r3.getWidth() < wAllMaxX - wXZero)
                        {
                        g.drawString(_bottomTitleText3, (int)(wAllMaxX - wXZero - r3.getWidth()) / 2, (int)(wZ2 - r3.getMaxY()));
                        }
                    wBottom -= m3.getHeight();
                    wZ2 -= m3.getHeight();
                    }
                }
            }
        else if (_axisLegendFont != null)
            {
            // allow for half a font height
            g.setFont(_axisLegendFont);
            FontMetrics m = g.getFontMetrics();
            wBottom -= 0.5 * m.getHeight();
            }

        if (_leftTitleText != null)
            {
            g.setColor(_leftTitleColor);
            g.setFont(_leftTitleFont);
            FontMetrics m = g.getFontMetrics();
            // Full string height per character here, so this column is taller than on screen.
            double cellsW = m.getStringBounds(_leftTitleText, g).getHeight();
            // The column is centered, then moved down one cell: with wZ1 30, wZ2 330, 16-pixel
            // cells and 5 letters, (300 - 80) / 2 + 30 + 16 = 156 for the first baseline.
            double baseY = (wZ2 - wZ1 - cellsW * _leftTitleText.length()) / 2.0 + wZ1 + cellsW;

            // shift down when there is no top title
            if (_topTitleText == null)
                {
                baseY += cellsW;
                }
            if (_skipXScale || _skipRescale)
                {
                baseY += cellsW;
                }

            // center the single letters on the widest one
            char [] ca = _leftTitleText.toCharArray();
            int vWidth = 0;
            for(int i=0; i<_leftTitleText.length(); i++)
                {
                int w = m.charWidth(ca[i]);
                if (w > vWidth)
                    {
                    vWidth = w;
                    }
                }

            // this is always vertical, drawn only if the title will fit
            if (_leftTitleText.length() * cellsW < wZ2 - wZ1)
                {
                for(int i=0; i<_leftTitleText.length(); i++)
                    {
                    g.drawChars(ca, i, 1, wXZero + vWidth - (m.charWidth(ca[i]) / 2), (int)(baseY + cellsW * i));
                    }
                }
            // reserve a margin space on the left
            wLeft += 4 * vWidth;
            }
        if (_rightTitleText != null)
            {
            g.setColor(_rightTitleColor);
            g.setFont(_rightTitleFont);
            FontMetrics m = g.getFontMetrics();
            // Full-height cells and a downward start, matching the left title of this overload.
            double cellsW = m.getStringBounds(_rightTitleText, g).getHeight();
            double baseY = (wZ2 - wZ1 - cellsW * _rightTitleText.length()) / 2.0 + wZ1 + cellsW;

            // center the single letters on the widest one
            char [] ca = _rightTitleText.toCharArray();
            int vWidth = 0;
            for(int i=0; i<_rightTitleText.length(); i++)
                {
                int w = m.charWidth(ca[i]);
                if (w > vWidth)
                    {
                    vWidth = w;
                    }
                }

            // this is always vertical, drawn only if the title will fit
            if (_rightTitleText.length() * cellsW < wZ2 - wZ1)
                {
                for(int i=0; i<_rightTitleText.length(); i++)
                    {
                    g.drawChars(ca, i, 1, wAllMaxX - vWidth - (m.charWidth(ca[i]) / 2), (int)(baseY + cellsW * i));
                    }
                }
            // reserve a margin space on the right
            wRight -= 4 * vWidth;
            }
        // else if NO right side title is present, leave room for the right side axis label.
        else if (_axisLegendFont != null)
            {
            // allow for half a font height
            g.setFont(_axisLegendFont);
            FontMetrics m = g.getFontMetrics();
            wRight -= 0.5 * m.getHeight();
            }

        if (_extendedRightLegendFont != null &&
            _extendedRightLegendColor != null &&
            _extendedRightLegendText != null)
            {
            // need to find the longest line
            double longest = 0.0;
            g.setFont(_extendedRightLegendFont);
            FontMetrics m = g.getFontMetrics();
            for (int i=0; i<_extendedRightLegendText.length; i++)
                {
                Rectangle2D r = m.getStringBounds(_extendedRightLegendText[i], g);
                // preserve one space padding on each side
                if (r.getWidth() + (2 * m.charWidth(' ')) > longest)
                    {
                    longest = r.getWidth() + (2 * m.charWidth(' '));
                    }
                }
            // narrow the plot region to make room for the legend, centered vertically
            wRight -= longest;
            // The legend block is centered between wTop and wBottom, with one baseline per font
            // height.
            int y = (wBottom + wTop - m.getHeight() * _extendedRightLegendText.length) / 2;
            g.setColor(_extendedRightLegendColor);
            // call out all the lines
            for (int i=0; i< _extendedRightLegendText.length; i++)
                {
                m.getStringBounds(" " + _extendedRightLegendText[i], g);
                g.drawString(_extendedRightLegendText[i], wRight + m.charWidth(' '), y + m.getHeight() * i);
                }
            }

        if (_drawAxes)
            {
            if (_sps > 0.0 && _axisLegendFont != null)
                {
                // reserve room for the x scale labels
                g.setFont(_axisLegendFont);
                FontMetrics ml = g.getFontMetrics();
                // The x label strip is always kept here, whatever the skip flags.
                wBottom -= ml.getHeight();
                }
            g.setColor(_majorLineColor);

            // Same conditions for the labelled y scale as on screen; the nonzero span keeps the
            // step search finite.
            if (_sps > 0.0 && _axisLegendFont != null && _yScaleFactor > 0.0 && _top != _bottom)
                {
                g.setFont(_axisLegendFont);
                FontMetrics ml = g.getFontMetrics();

                if (!_logY)
                    {
                    double dTV = _bottom;
                    double dBV = _top;
                    double dG = Math.abs((dBV - dTV) * _yScaleFactor);
                    // find the starting major power of ten
                    double dM = 1e-8;
                    while (dM < dG)
                        {
                        dM *= 10.0;
                        }
                    // divide the major step by 2, 2.5 and 2 in turn until there are at least 4 divisions
                    int yOneScaleType = 0;
                    // Same 2, 2.5, 2 cycle: a span of 37 ends with a major step of 5 and a minor
                    // step of 1.
                    while (dG / dM < 4.0)
                        {
                        if (yOneScaleType == 0)
                            {
                            dM /= 2.0;
                            yOneScaleType++;
                            }
                        else if (yOneScaleType == 1)
                            {
                            dM /= 2.5;
                            yOneScaleType++;
                            }
                        else
                            {
                            dM /= 2.0;
                            yOneScaleType = 0;
                            }
                        }
                    // the dashes are one fifth the major
                    double yDiv = dM / 5.0;
                    double scaledBottom = dTV * _yScaleFactor;
                    // align the first major value towards scale zero
                    double firstMajor = (int)(scaledBottom / dM) * dM;
                    double scaledTop = dBV * _yScaleFactor;
                    double yInc = (wBottom - wTop) / (scaledTop - scaledBottom);
                    double labelWidth = 0.0;
                    DecimalFormat myDF = new DecimalFormat();
                    myDF.setMinimumFractionDigits(_yResolution);
                    myDF.setMaximumFractionDigits(_yResolution);
                    myDF.setGroupingUsed(false);
                    // find how much room the labels need
                    for (double v = firstMajor; v <= scaledTop; v += dM)
                        {
                        if (v < scaledBottom)
                            {
                            continue;
                            }
                        Rectangle2D rT = ml.getStringBounds(myDF.format(v), g);
                        if (rT.getWidth() + (2 * ml.charWidth(' ')) > labelWidth)
                            {
                            labelWidth = rT.getWidth() + (2 * ml.charWidth(' '));
                            }
                        }
                    // The left border goes after the label column, at the new wLeft.
                    wLeft += labelWidth;
                    g.drawLine(wLeft, wBottom, wLeft, wTop);
                    g.drawLine(wRight, wBottom, wRight, wTop);
                    g.setColor(_minorLineColor);
                    int tickLength = ml.getHeight() / 2;
                    double firstMinor = (int)(scaledBottom / yDiv) * yDiv;
                    // Sizes the store of minor rows that major lines snap to.
                    int minorCount = (int)((scaledTop - firstMinor) / yDiv) + 1;
                    int [] minorPels = new int[minorCount];
                    for (int i=0; i<minorCount; i++)
                        {
                        minorPels[i] = Integer.MIN_VALUE;
                        }
                    // draw the minor dashes
                    int minorIx = 0;
                    for (double v = firstMinor; v <= scaledTop; v += yDiv)
                        {
                        if (v < scaledBottom)
                            {
                            continue;
                            }
                        int yPel = (int)(wBottom - (v - scaledBottom) * yInc);
                        if (minorIx < minorCount)
                            {
                            minorPels[minorIx++] = yPel;
                            if (_gridMode)
                                {
                                g.drawLine(wLeft, yPel, wRight, yPel);
                                }
                            else
                                {
                                g.drawLine(wLeft, yPel, wLeft + tickLength, yPel);
                                }
                            }
                        }
                    g.setColor(_majorLineColor);
                    // draw the major lines and the labels that do not overlap
                    int lastYPel = Integer.MAX_VALUE;
                    for (double v = firstMajor; v <= scaledTop; v += dM)
                        {
                        String aString = myDF.format(v) + " ";
                        Rectangle2D rT = ml.getStringBounds(aString, g);
                        if (v < scaledBottom)
                            {
                            continue;
                            }
                        int yPel = (int)(wBottom - (v - scaledBottom) * yInc);
                        // snap to a minor dash within a pixel so the lines coincide
                        for (int i=0; i<minorCount; i++)
                            {
                            // Moves a major row onto a minor row at most one pixel away, so the
                            // two lines coincide.
                            if (Math.abs(minorPels[i] - yPel) < 2)
                                {
                                yPel = minorPels[i];
                                break;
                                }
                            }
                        if (_gridMode)
                            {
                            g.drawLine(wLeft, yPel, wRight, yPel);
                            }
                        else
                            {
                            g.drawLine(wLeft, yPel, wLeft + tickLength, yPel);
                            }
                        // Smaller rows are higher up, so a label is drawn only when it clears the
                        // last drawn label by its own height.
                        if (yPel <= lastYPel - rT.getHeight())
                            {
                            g.drawString(aString, (int)(wLeft - rT.getWidth()), (int)(yPel + rT.getHeight() / 2.0));
                            lastYPel = yPel;
                            }
                        }
                    }
                else
                    {
                    // Whole decades with a spare on each side, as on screen.
                    dataTop = Math.ceil(Math.log10(_top * _yScaleFactor) / log10) + 1.0;
                    dataBottom = Math.floor(Math.log10(_bottom * _yScaleFactor) / log10) - 1.0;
                    int decadeCount = (int)(dataTop - dataBottom);
                    double yInc = (double)(wBottom - wTop) / decadeCount;
                    // calculate the space needed for the markings
                    double markerWidth = 0.0;
                    // Always measured here, since decade labels are always drawn.
                    for (int look=0; look < decadeCount; look++)
                        {
                        Rectangle2D r = ml.getStringBounds("10" + (int)(dataBottom + look), g);
                        if (r.getWidth() + (2 * ml.charWidth(' ')) > markerWidth)
                            {
                            markerWidth = r.getWidth() + (2 * ml.charWidth(' '));
                            }
                        }
                    wLeft += markerWidth;
                    g.drawLine(wLeft, wBottom, wLeft, wTop);
                    g.drawLine(wRight, wBottom, wRight, wTop);
                    int tickLength = ml.getHeight() / 2;

                    for(int dec=0; dec <= decadeCount; dec++)
                        {
                        for(int fract=1; fract < 11; fract++)
                            {
                            if (fract == 1)
                                {
                                g.setColor(_majorLineColor);
                                }
                            else
                                {
                                // the last decade only gets its major line
                                if (dec == decadeCount)
                                    {
                                    break;
                                    }
                                g.setColor(_minorLineColor);
                                }
                            // The decade offset plus log10(fract), times pixels per decade,
                            // measured up from wBottom.
                            int yPel = (int)(wBottom - yInc * Math.log10(fract * Math.pow(10.0, dec)) / log10);
                            if (_gridMode)
                                {
                                g.drawLine(wLeft, yPel, wRight, yPel);
                                }
                            else
                                {
                                g.drawLine(wLeft, yPel, wLeft + tickLength, yPel);
                                }
                            if (fract == 1)
                                {
                                // the decade label is "10" with the exponent as superscript
                                g.setFont(_axisLegendFont);
                                FontMetrics ml2 = g.getFontMetrics();
                                Rectangle2D r = ml2.getStringBounds("10", g);
                                int spaceWidth = ml2.charWidth(' ');
                                g.setFont(_axisSuperFont);
                                FontMetrics ml3 = g.getFontMetrics();
                                String theLabel = "" + (int)(dataBottom + dec);
                                Rectangle2D r2 = ml3.getStringBounds(theLabel, g);
                                g.setFont(_axisLegendFont);
                                g.getFontMetrics();
                                // "10" ends a space plus the exponent's width before wLeft, and
                                // the exponent follows a little higher.
                                g.drawString("10", (int)(wLeft - r.getWidth() - r2.getWidth() - spaceWidth), (int)(yPel + r.getHeight() / 2.0));
                                g.setFont(_axisSuperFont);
                                g.getFontMetrics();
                                g.drawString(theLabel, (int)(wLeft - r2.getWidth() - spaceWidth), (int)(yPel + r2.getHeight() / 4.0));
                                }
                            }
                        }
                    // restore the axis font
                    g.setFont(_axisLegendFont);
                    g.getFontMetrics();
                    }
                }
            else
                {
                g.drawLine(wLeft, wBottom, wLeft, wTop);
                g.drawLine(wRight, wBottom, wRight, wTop);
                }
            g.setColor(_majorLineColor);
            if (_sps > 0.0 && _axisLegendFont != null)
                {
                g.setFont(_axisLegendFont);
                FontMetrics ml = g.getFontMetrics();
                g.drawLine(wLeft, wBottom, wRight, wBottom);
                g.drawLine(wLeft, wTop, wRight, wTop);
                if (!_logX)
                    {
                    double dfLeft, dfRight;
                    if (!_alternateData)
                        {
                        // time in seconds
                        dfLeft = _left / _sps;
                        dfRight = _right / _sps;
                        }
                    else
                        {
                        dfLeft = _left;
                        dfRight = _right;
                        }
                    // Requires distinct x limits so the span is positive.
                    double dG = Math.abs(dfRight - dfLeft);
                    // find the starting major power of ten
                    double dM = 1e-7;
                    while (dM < dG)
                        {
                        dM *= 10.0;
                        }
                    // divide the major step by 2, 2.5 and 2 in turn until there are at least 4 divisions
                    int xOneScaleType = 0;
                    while (dG / dM < 4.0)
                        {
                        if (xOneScaleType == 0)
                            {
                            dM /= 2.0;
                            xOneScaleType++;
                            }
                        else if (xOneScaleType == 1)
                            {
                            dM /= 2.5;
                            xOneScaleType++;
                            }
                        else
                            {
                            dM /= 2.0;
                            xOneScaleType = 0;
                            }
                        }
                    // the dashes are one fifth the major
                    double xDiv = dM / 5.0;
                    double firstMinor = (int)(dfLeft / xDiv) * xDiv;
                    double xInc = (wRight - wLeft) / (dfRight - dfLeft);
                    int tickLength = ml.getHeight() / 2;
                    g.setColor(_minorLineColor);
                    for (double v = firstMinor; v <= dfRight; v += xDiv)
                        {
                        if (v < dfLeft)
                            {
                            continue;
                            }
                        int xPel = (int)(wLeft + (v - dfLeft) * xInc);
                        if (_gridMode)
                            {
                            g.drawLine(xPel, wBottom, xPel, wTop);
                            }
                        else
                            {
                            g.drawLine(xPel, wBottom, xPel, wBottom - tickLength);
                            }
                        }
                    g.setColor(_majorLineColor);
                    double firstMajor = (int)(dfLeft / dM) * dM;
                    // Pixel gap between major lines, compared against each label's width plus two
                    // spaces.
                    int majorSpacing = (int)(dM * xInc);
                    _xResolution = 0;
                    DecimalFormat myDF = new DecimalFormat();
                    // use the most fraction digits for which all labels fit between the major lines
                    for (_xResolution = 3; _xResolution >= 0; _xResolution--)
                        {
                        myDF.setMinimumFractionDigits(_xResolution);
                        myDF.setMaximumFractionDigits(_xResolution);
                        myDF.setGroupingUsed(false);
                        boolean tooWide = false;
                        for (double v = firstMajor; v <= dfRight; v += dM)
                            {
                            if (ml.getStringBounds(myDF.format(v), g).getWidth() + (2 * ml.charWidth(' ')) > majorSpacing)
                                {
                                tooWide = true;
                                break;
                                }
                            }
                        if (!tooWide)
                            {
                            break;
                            }
                        }
                    if (_xResolution >= 0)
                        {
                        for (double v = firstMajor; v <= dfRight; v += dM)
                            {
                            if (v < dfLeft)
                                {
                                continue;
                                }
                            int xPel = (int)(wLeft + (v - dfLeft) * xInc);
                            if (_gridMode)
                                {
                                g.drawLine(xPel, wBottom, xPel, wTop);
                                }
                            else
                                {
                                g.drawLine(xPel, wBottom, xPel, wBottom - tickLength);
                                }
                            String aString = myDF.format(v);
                            Rectangle2D r = ml.getStringBounds(aString, g);
                            // The right-edge test is the only condition here; _skipXScale is not
                            // consulted in this overload.
                            if (xPel + (int)r.getWidth() / 2 < wRight)
                                {
                                g.drawString(aString, xPel - (int)r.getWidth() / 2, wBottom + ml.getHeight());
                                }
                            }
                        }
                    }
                else
                    {
                    // Same decade margins as on screen: 0.5 to 100 with margin 1 gives decades -1
                    // to 3.
                    double marginL = adjustLM(Math.log10(_left) / log10);
                    double marginR = adjustRM(Math.log10(_right) / log10);
                    if (!_periods)
                        {
                        dataLeft = Math.floor(Math.log10(_left) / log10) - marginL;
                        dataRight = Math.ceil(Math.log10(_right) / log10) + marginR;
                        }
                    else
                        {
                        dataLeft = Math.floor(Math.log10(_left) / log10) - marginR - 1.0;
                        dataRight = Math.ceil(Math.log10(_right) / log10) + marginL - 1.0;
                        }
                    // Here the extra decade is always added on the right, even for periods.
                    if (dataLeft == dataRight)
                        {
                        dataRight += 1.0;
                        }
                    int decadeCount = (int)(dataRight - dataLeft);
                    double xInc = (double)(wRight - wLeft) / decadeCount;
                    int tickLength = ml.getHeight() / 2;
                    for(int dec=0; dec <= decadeCount; dec++)
                        {
                        for(int fract=1; fract < 11; fract++)
                            {
                            if (fract == 1)
                                {
                                g.setColor(_majorLineColor);
                                }
                            else
                                {
                                // the last decade only gets its major line
                                if (dec == decadeCount)
                                    {
                                    break;
                                    }
                                g.setColor(_minorLineColor);
                                }
                            // Same decade placement as on screen, measured right from wLeft.
                            int xPel = (int)(wLeft + xInc * Math.log10(fract * Math.pow(10.0, dec)) / log10);
                            if (_gridMode)
                                {
                                g.drawLine(xPel, wBottom, xPel, wTop);
                                }
                            else
                                {
                                g.drawLine(xPel, wBottom, xPel, wBottom - tickLength);
                                }
                            if (fract == 1)
                                {
                                // the decade label is "10" with the exponent as superscript
                                g.setFont(_axisLegendFont);
                                Rectangle2D r = g.getFontMetrics().getStringBounds("10", g);
                                g.setFont(_axisSuperFont);
                                FontMetrics ml3 = g.getFontMetrics();
                                String theLabel = "" + (int)(dataLeft + dec);
                                Rectangle2D r2 = ml3.getStringBounds(theLabel, g);
                                // The pair of "10" and exponent is drawn only when it ends before
                                // wRight.
                                if (xPel + (int)(r.getWidth() + r2.getWidth()) / 2 < wRight)
                                    {
                                    g.setFont(_axisLegendFont);
                                    FontMetrics ml4 = g.getFontMetrics();
                                    g.drawString("10", xPel - (int)(r.getWidth() + r2.getWidth()) / 2, wBottom + ml4.getHeight());
                                    g.setFont(_axisSuperFont);
                                    FontMetrics ml5 = g.getFontMetrics();
                                    g.drawString(theLabel, xPel - (int)((r.getWidth() + r2.getWidth()) / 2.0 - r.getWidth()), wBottom + ml5.getHeight());
                                    }
                                }
                            }
                        }
                    // restore the axis font
                    g.setFont(_axisLegendFont);
                    g.getFontMetrics();
                    }
                }
            else
                {
                g.drawLine(wLeft, wBottom, wRight, wBottom);
                g.drawLine(wLeft, wTop, wRight, wTop);
                }
            }

    // Clips the data to the final region.
    g.setClip(wLeft, wTop, wRight - wLeft, wBottom - wTop);
/**************************************** DATA DRAW ************************************/
	for(int dSC = 0;dSC < _numberOfSeries; dSC++)
        {
        if (_dataSet[dSC] == null)
            {
            continue;
            }
        BasicStroke ts;
        if (_lineDashing[dSC] <= 0)
            {
            ts = new BasicStroke(_lineThickness[dSC], BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
            }
        else
            {
            float [] mArray = new float[1];
            mArray[0] = (float)_lineDashing[dSC];
            ts = new BasicStroke(_lineThickness[dSC], BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, mArray, 0.0f);
            }
        // The stroke is always set, because g is already a Graphics2D here.
        g.setStroke(ts);

        double yScale;
        if (!_logY)
            {
            yScale = (wBottom - wTop) / (_top - _bottom);
            }
        else
            {
            dataTop = Math.ceil(Math.log10(_top * _yScaleFactor) / log10) + 1.0;
            dataBottom = Math.floor(Math.log10(_bottom * _yScaleFactor) / log10) - 1.0;
            // Pixels per whole decade of the widened y span.
            yScale = (double)(wBottom - wTop) / (int)(dataTop - dataBottom);
            }
        double xScale;
        if (!_logX)
            {
            xScale = (wRight - wLeft) / (_right - _left);
            }
        else
            {
            // Relies on dataLeft and dataRight from the logarithmic x axis branch; without it they
            // hold the raw limits.
            xScale = (double)(wRight - wLeft) / (int)(dataRight - dataLeft);
            }
        g.setColor(_dataColor[dSC]);

        // see if we're looking for periods
        int prop = 0;
        if (_periods)
            {
            prop = 1;
            }
        double lastDs;
        double firstX;
        double firstY;
        if(!_alternateData)
            {
            // data oriented
            lastDs = 0.0;
            firstX = (0.0 - _left) * xScale + wLeft;
            firstY = dataYScaling(_dataSet[dSC], 0, yScale, wTop, dataTop);
            }
        else
            {
            if (_alternatesDataSet[prop][dSC] == null ||
                _frequenciesDataSet[prop][dSC] == null)
                {
                continue;
                }
            // The previous-position value starts at the first frequency and then takes the loop
            // index.
            lastDs = _frequenciesDataSet[prop][dSC].valueAt(0);
            firstX = dataXScaling(_frequenciesDataSet[prop][dSC], 0, xScale, wLeft, dataLeft);
            firstY = dataYScaling(_alternatesDataSet[prop][dSC], 0, yScale, wTop, dataTop);
            }
        int n;
        int [] xPoints;
        int [] yPoints;
        if(_dacMode && !_alternateData)
            {
            // step shaped, each sample is held until the next one
            n = 0;
            // Twice the point count holds the first point plus a flat and a vertical point for
            // each later sample.
            xPoints = new int[_dataSet[dSC].points()*2];
            yPoints = new int[_dataSet[dSC].points()*2];
            xPoints[n] = (int)Math.round(firstX);
            yPoints[n++] = (int)Math.round(firstY);

            for(int j=1; j < _dataSet[dSC].points(); j++)
                {
                double nX = (j - _left) * xScale + wLeft;
                double nY = dataYScaling(_dataSet[dSC], j, yScale, wTop, dataTop);
                // A sample is left out only when the previous index is below _left and this one is
                // beyond _right.
                if (lastDs >= _left || j <= _right)
                    {
                    xPoints[n] = (int)Math.round(nX);
                    yPoints[n++] = (int)Math.round(firstY);
                    xPoints[n] = (int)Math.round(nX);
                    yPoints[n++] = (int)Math.round(nY);
                    }
                lastDs = j;
                firstX = nX;
                firstY = nY;
                }
            }
        else if (!_alternateData)
            {
            n = 0;
            xPoints = new int[_dataSet[dSC].points()];
            yPoints = new int[_dataSet[dSC].points()];
            xPoints[n] = (int)Math.round(firstX);
            yPoints[n++] = (int)Math.round(firstY);

            for(int j=1; j < _dataSet[dSC].points(); j++)
                {
                double nX = (j - _left) * xScale + wLeft;
                double nY = dataYScaling(_dataSet[dSC], j, yScale, wTop, dataTop);
                if (lastDs >= _left || j <= _right)
                    {
                    xPoints[n] = (int)Math.round(nX);
                    yPoints[n++] = (int)Math.round(nY);
                    }
                lastDs = j;
                firstX = nX;
                firstY = nY;
                }
            }
        else
            {
            // spectra oriented
            n = 0;
            // Sized by the frequency row; the alternate row is read at the same indexes.
            xPoints = new int[_frequenciesDataSet[prop][dSC].points()];
            yPoints = new int[_frequenciesDataSet[prop][dSC].points()];
            xPoints[n] = (int)Math.round(firstX);
            yPoints[n++] = (int)Math.round(firstY);

            for(int j=1; j<_frequenciesDataSet[prop][dSC].points(); j++)
                {
                double nX = dataXScaling(_frequenciesDataSet[prop][dSC], j, xScale, wLeft, dataLeft);
                double nY = dataYScaling(_alternatesDataSet[prop][dSC], j, yScale, wTop, dataTop);
                if (lastDs >= _left || j <= _right)
                    {
                    xPoints[n] = (int)Math.round(nX);
                    yPoints[n++] = (int)Math.round(nY);
                    }
                lastDs = j;
                firstX = nX;
                firstY = nY;
                }
            }
        // Joined line or one circle of 2r + 1 pixels per point, as on screen.
        if (_circleRadius[dSC] <= 0)
            {
            g.drawPolyline(xPoints, yPoints, n);
            }
        else
            {
            for (int qq=0; qq<n; qq++)
                {
                g.drawOval(xPoints[qq] - _circleRadius[dSC], yPoints[qq] - _circleRadius[dSC], (_circleRadius[dSC] * 2) + 1, (_circleRadius[dSC] * 2) + 1);
                }
            }
		}
    }
    /**
     * Turns value n of ds into a pixel x. Linear: (value - lv) * xs + lp. Logarithmic: lp + xs *
     * (log10(value) - lv), with lv the left decade. So 1000 with lv -1 and 100 pixels per decade
     * lands 400 pixels right of lp.
     */
    public double dataXScaling(DataSet ds, int n, double xs, double lp, double lv)
        {
        if (!_logX)
            {
            return (ds.valueAt(n) - lv) * xs + lp;
            }
        else
            {
            return (lp + (xs * (Math.log10(ds.valueAt(n)) / log10 - lv)));
            }
        }
    /**
     * Turns value n of ds into a pixel y measured down from tp. Linear: (tv - value) * ys + tp, so
     * top 12.5, value 2, 20 pixels per unit and tp 30 give 240. Logarithmic multiplies by
     * _yScaleFactor before the logarithm and measures decades down from tv.
     */
    public double dataYScaling(DataSet ds, int n, double ys, double tp, double tv)
        {
        if (!_logY)
            {
            return (tv - ds.valueAt(n)) * ys + tp;
            }
        else
            {
            return (tp + (ys * (tv - Math.log10(ds.valueAt(n)*_yScaleFactor) / log10)));
            }
        }
    /**************************** interactions *************************************/
    void
    startMotion(int x, int y)
        {
        // Focus lets the arrow keys reach this panel. Both corners start at the press point, so
        // the box grows from there as drag events arrive.
        requestFocus();
        _tracking = true;
        _zoomStartX = x;
        _zoomStartY = y;
        _zoomCurrentX = x;
        _zoomCurrentY = y;
        }
    /**
     * Ends a zoom drag. It orders the corners and turns them into data units with the region and
     * limits of the last paint. If the box has width and height at the shown digit counts, it
     * pushes the current limits and adopts the box. The XOR box is not erased here; the repaint at
     * the end redraws the whole panel.
     */
    void
    stopMotion(int x, int y)
        {
        _tracking = false;
        _zoomCurrentX = x;
        _zoomCurrentY = y;
        // user may drag in any direction
        int l, t, r, b;
        t = _zoomStartY;
        b = _zoomCurrentY;
        l = _zoomStartX;
        r = _zoomCurrentX;
        // The user may drag in any direction, so the corners are swapped until l is left of r and
        // t is above b.
        if (l > r)
            {
            r = l;
            l = _zoomCurrentX;
            }
        if (t > b)
            {
            b = t;
            t = _zoomCurrentY;
            }

		// A region of five pixels or less is ignored, since the mapping divides by its size.
		if (wRight - wLeft > 5 && wBottom - wTop > 5)
			{
			// map to window scaling
			double xs = (_right - _left) / (wRight - wLeft);
			double ys = (_top - _bottom) / (wBottom - wTop);
			double l2 = _left + ((l - wLeft) * xs);
			// Rows grow downward, so t at wTop gives _bottom + (wBottom - wTop) * ys = _top, and b
			// at wBottom gives _bottom.
			double t2 = _bottom - ((t - wBottom) * ys);
			double r2 = _left + ((r - wLeft) * xs);
			double b2 = _bottom - ((b - wBottom) * ys);
			DecimalFormat myDF = new DecimalFormat();
			myDF.setMinimumFractionDigits(_xResolution);
			myDF.setMaximumFractionDigits(_xResolution);
			myDF.setGroupingUsed(false);
			String leftString, rightString;
			leftString = myDF.format(l2);
			rightString = myDF.format(r2);
			// Corners that print alike at the x label digits, for example both as 12.3 with one
			// digit, count as no width. A plain click, or a drag along one axis, therefore never
			// zooms.
			boolean stopMotionDrawX = leftString.equals(rightString);
			myDF.setMinimumFractionDigits(_yResolution);
			myDF.setMaximumFractionDigits(_yResolution);
			leftString = myDF.format(t2);
			rightString = myDF.format(b2);
			boolean stopMotionDrawY = leftString.equals(rightString);
			// only zoom when the new range differs at the displayed resolution
			if (!stopMotionDrawX && !stopMotionDrawY)
				{
		        // The old limits are saved before being replaced, so a right-click can return to
		        // them.
		        _zoomQ.push();
		        _left = l2;
		        _right = r2;
		        _top = t2;
		        _bottom = b2;
				}
			}
		repaint();
        }
    /**
     * While dragging, erases the old box and draws the new one straight onto the screen, outside
     * the paint cycle.
     */
    void
    mouseMotion(int x, int y)
        {
        if (_tracking)
            {
            // getGraphics gives a context on the visible panel, so drawing here appears at once;
            // it is released below.
            Graphics g = getGraphics();
            // erase old
            DragDraw(g);
            _zoomCurrentX = x;
            _zoomCurrentY = y;
            // draw new
            DragDraw(g);
            g.dispose();
            }
        }
    /**
     * Places the edit marker at a pixel position and shows the time and the series-0 value there.
     * Clicks outside the plot region are ignored. snapToSample moves the marker onto the nearest
     * whole sample. Painting happens at once, so the marker lasts only until the next normal
     * repaint.
     */
    public void
    mouseEditClick(int x, int y, boolean snapToSample)
        {
        // only inside the window
        if (x < wLeft || x > wRight)
            {
            return;
            }
        if (y < wTop || y > wBottom)
            {
            return;
            }

        // Focus lets the arrow keys step this marker afterwards.
        requestFocus();
        // map to window scaling
        double xs = (_right - _left) / (wRight - wLeft);
        double ys = (_top - _bottom) / (wBottom - wTop);
        // Pixel position turned into sample units, the same mapping stopMotion uses.
        double l2 = _left + ((x - wLeft) * xs);
        double t2 = _bottom - ((y - wBottom) * ys);

        if (snapToSample)
            {
            // With _left 100, 0.5 samples per pixel and wLeft 50, a click at 253 gives 201.5. That
            // rounds to 202, which maps back to pixel offset 204, so the marker moves to 254 and
            // reads sample 202.
            int xPos = (int)((Math.round(l2) - _left) / xs);
            x = wLeft + xPos;
            l2 = Math.round(_left + ((x - wLeft) * xs));
            }
        _editPosX = x;
        _editPosY = y;

        Graphics g = getGraphics();
        // repaint to remove the previous marker
        paintComponent(g);
        // this will get lost on refresh
        g.setXORMode(getBackground());
        g.setColor(_mouseEditColor);
        // draw the line
        g.drawLine(x,wBottom,x,wTop);

        String [] noteString = new String[2];
        // first line is the time
        DecimalFormat myDF = new DecimalFormat();
        myDF.setMinimumFractionDigits(3);
        myDF.setMaximumFractionDigits(3);
        myDF.setGroupingUsed(false);
        // Time is the sample position over the rate: sample 202 at 100 samples per second reads "
        // 2.020 sec ".
        noteString[0] = " " + myDF.format(l2/_sps) + " sec ";
        // Kept for getMouseEditSampleIx, rounded to the nearest sample.
        _editSampleIx = (int)(Math.round(l2));
        // second line is the value of the first data set
        myDF.setMinimumFractionDigits(_yResolution);
        myDF.setMaximumFractionDigits(_yResolution);
        // Reads series 0 at the truncated position and applies _yScaleFactor. Series 0 must be set
        // and the position must be within its points.
        noteString[1] = " " + myDF.format(_dataSet[0].valueAt((int)l2) * _yScaleFactor) + " ";

        drawTemporaryText(g, x, y, noteString);
        g.dispose();
        }
    /**
     * Draws the ordered box in XOR with the background, so a second call with the same corners
     * restores the pixels; mouseMotion relies on that to erase.
     */
    void
    DragDraw(Graphics g)
        {
        // XOR with the background so drawing twice erases
        g.setXORMode(getBackground());
        g.setColor(_zoomColor);
        int l, t, r, b;
        t = _zoomStartY;
        b = _zoomCurrentY;
        l = _zoomStartX;
        r = _zoomCurrentX;
        if (l > r)
            {
            r = l;
            l = _zoomCurrentX;
            }
        if (t > b)
            {
            b = t;
            t = _zoomCurrentY;
            }
        g.drawRect(l, t, (r - l), (b - t));
        }
    /**
     * Writes a small block of text beside a point, kept inside the plot region where it can be.
     * The caller's XOR mode is switched off so the text keeps its own color.
     */
    void
    drawTemporaryText(Graphics g, int xp, int yp, String [] notes)
        {
        g.setPaintMode();
        // get the max line length and the total height
        int h, w;
        h = w = 0;
        g.setFont(_axisLegendFont);
        FontMetrics ml = g.getFontMetrics();
        for(int i=0; i<notes.length; i++)
            {
            Rectangle2D r = ml.getStringBounds(notes[i], g);
            if (w < (int)r.getWidth())
                {
                // w keeps the widest line plus one pixel, and h sums each line height plus one.
                w = (int)r.getWidth() + 1;
                }
            h += (int)r.getHeight() + 1;
            }
        // keep the text inside the plot region
        if ((xp + w) > wRight)
            {
            xp -= w;
            }
        // The block goes above the point when it fits below wTop; otherwise it is drawn under the
        // point.
        if ((yp - h) >= wTop)
            {
            yp -= h;
            }
        g.setColor(_mouseEditColor);
        // Lines are spaced by the average height: lines of 15 and 16 give 33 / 2 = 16, so
        // baselines at yp + 16 and yp + 32.
        h /= notes.length;
        for(int i=0; i<notes.length; i++)
            g.drawString(notes[i], xp, yp + h * (i+1));
        }
    /**************************** zoomQueue *************************************/
    class
    zoomQueue
        {
        /**
         * Parallel arrays of saved limits: index i of each belongs to the same zoom level, and the
         * first zoomCount entries are valid.
         */
        double [] zoomT = null;
        double [] zoomB = null;
        double [] zoomL = null;
        double [] zoomR = null;
        int zoomCount = 0;
        int zDepth = 0;

        /**
         * A depth of 0 makes every push do nothing; zoomDepth keeps the depth at 1 or more.
         */
        zoomQueue(int depth)
            {
            zDepth = depth;
            zoomT = new double[zDepth];
            zoomB = new double[zDepth];
            zoomL = new double[zDepth];
            zoomR = new double[zDepth];
            reset();
            }
        /**
         * Only the count is cleared; old values stay in the arrays until later pushes overwrite
         * them.
         */
        void
        reset()
            {
            zoomCount = 0;
            }
        /**
         * Saves the panel's current limits. Below capacity they are appended. When full, slot 0
         * keeps the oldest level, slots 2 onward shift down one and the newest goes last: depth 5
         * holding A, B, C, D, E becomes A, C, D, E, F. At depth 1 a full history ignores the push,
         * and at depth 2 the last slot is overwritten.
         */
        void
        push()
            {
            if(zoomCount < zDepth)
                {
                zoomT[zoomCount] = _top;
                zoomB[zoomCount] = _bottom;
                zoomL[zoomCount] = _left;
                zoomR[zoomCount++] = _right;
                }
            else
                {
                // full: keep the first entry, drop the second and append
                if (zDepth > 1)
                    {
                    for (int t=1; t < (zDepth-1); t++)
                        {
                        zoomT[t] = zoomT[t+1];
                        zoomB[t] = zoomB[t+1];
                        zoomL[t] = zoomL[t+1];
                        zoomR[t] = zoomR[t+1];
                        }
                    zoomT[zDepth-1] = _top;
                    zoomB[zDepth-1] = _bottom;
                    zoomL[zDepth-1] = _left;
                    zoomR[zDepth-1] = _right;
                    }
                }
            }
        /**
         * Restores the most recently saved limits straight into the panel without repainting; an
         * empty history leaves everything unchanged.
         */
        void
        pop()
            {
            if(zoomCount > 0)
                {
                _top = zoomT[--zoomCount];
                _bottom = zoomB[zoomCount];
                _left = zoomL[zoomCount];
                _right = zoomR[zoomCount];
                }
            }
        int
        count()
            {
            return(zoomCount);
            }
        }
    /**************************** key handler *************************************/
    static class keyboardInputHandler extends KeyAdapter
        {
        /**
         * Panel whose package-private state this handler reads and changes.
         */
        private final KGraphicPanel _kp;

        keyboardInputHandler(KGraphicPanel p)
            {
            _kp = p;
            }
        /**
         * In edit mode the left and right arrows step the marker one sample. Otherwise the four
         * arrows pan by a twentieth of the view and repaint. In both cases the key code then goes
         * to the callback as decimal text, and the event is consumed.
         */
        public void keyPressed(KeyEvent se)
            {
            if (_kp._mouseEdit)
                {
                // step the edit marker one sample in linear time mode
                if (!_kp._alternateData &&
                    !_kp._logX &&
                    !_kp._logY &&
                    _kp._editPosX >= 0 &&
                    _kp._editPosY >= 0)
                    {
                    // Panning one sample right while the marker keeps its pixel position makes it
                    // land on the next sample; mouseEditClick repaints and snaps it again.
                    if (se.getKeyCode() == KeyEvent.VK_RIGHT)
                        {
                        _kp.relativeLinearPan(1,0);
                        _kp.mouseEditClick(_kp._editPosX, _kp._editPosY, true);
                        }
                    if (se.getKeyCode() == KeyEvent.VK_LEFT)
                        {
                        _kp.relativeLinearPan(-1,0);
                        _kp.mouseEditClick(_kp._editPosX, _kp._editPosY, true);
                        }
                    }
                }
            else
                {
                // pan by a 20th of the respective window
                double dGKInc = (_kp._right - _kp._left) / 20.0;
                // With _top above _bottom this step is negative, so Down on a 0 to 100 view lowers
                // the limits to -5 and 95, and Up raises them to 5 and 105.
                double dHKInc = (_kp._bottom - _kp._top) / 20.0;
                if (se.getKeyCode() == KeyEvent.VK_RIGHT)
                    {
                    _kp.relativeLinearPan(dGKInc,0);
                    _kp.repaint();
                    }
                if (se.getKeyCode() == KeyEvent.VK_LEFT)
                    {
                    _kp.relativeLinearPan(-dGKInc,0);
                    _kp.repaint();
                    }
                if (se.getKeyCode() == KeyEvent.VK_DOWN)
                    {
                    _kp.relativeLinearPan(0, dHKInc);
                    _kp.repaint();
                    }
                if (se.getKeyCode() == KeyEvent.VK_UP)
                    {
                    _kp.relativeLinearPan(0, -dHKInc);
                    _kp.repaint();
                    }
                }
            // The callback runs after the built-in handling, whatever the mode and whether or not
            // the key did anything.
            if (_kp._keyPressCallback != null)
                {
                _kp._keyPressCallback.handle(new Integer(se.getKeyCode()).toString());
                }
            se.consume();
            }
        }
    /**************************** mouse handler *************************************/
    static class mousePressHandler extends MouseAdapter
        {
        /**
         * Panel whose modes decide what a press does.
         */
        private final KGraphicPanel _kp;

        mousePressHandler(KGraphicPanel p)
            {
            _kp = p;
            }
        /**
         * Acts on the first case that matches: zoom mode, then edit mode with linear axes and
         * primary data, then the click callback, then a plain left click that only takes focus. So
         * in zoom or edit mode the click callback is never called.
         */
        public void
        mousePressed(MouseEvent se)
            {
            int button = se.getButton();
            int x = se.getX();
            int y = se.getY();
            if (_kp._zoomEnable)
                {
                // Zoom drags and pops need linear axes, since stopMotion maps pixels linearly.
                if (button == MouseEvent.BUTTON1 && !_kp._logX && !_kp._logY)
                    {
                    // left button
                    _kp.startMotion(x, y);
                    }
                if (button == MouseEvent.BUTTON3 && !_kp._logX && !_kp._logY)
                    {
                    // right button
                    _kp._zoomQ.pop();

                    // pop does not repaint, so the request here shows the restored limits.
                    _kp.repaint();
                    }
                }
            else if (_kp._mouseEdit && !_kp._alternateData && !_kp._logX && !_kp._logY)
                {
                if (button == MouseEvent.BUTTON1)
                    {
                    // snap to the sample with pop-up draw
                    _kp.mouseEditClick(x, y, true);
                    }
                }
            else if (_kp._mouseClickCallback != null)
                {
                _kp.requestFocus();
                // The callback gets "button x y", for example "1 120 45" for a left press at pixel
                // 120, 45.
                _kp._mouseClickCallback.handle(new Integer(button).toString() + ' ' +
                                           new Integer(x).toString() + ' ' +
                                           new Integer(y).toString());
                }
            else if (button == MouseEvent.BUTTON1)
                {
                _kp.requestFocus();
                }
            }
        }
    /**
     * Ends a zoom drag on left-button release; releases in other modes are ignored.
     */
    static class mouseReleaseHandler extends MouseAdapter
        {
        private final KGraphicPanel _kp;

        mouseReleaseHandler(KGraphicPanel p)
            {
            _kp = p;
            }
        public void
        mouseReleased(MouseEvent se)
            {
            int button = se.getButton();
            int x = se.getX();
            int y = se.getY();
            if (_kp._zoomEnable)
                {
                // _tracking guards against a release with no matching press, such as one started
                // outside the panel or before zoom mode was switched on.
                if (button == MouseEvent.BUTTON1 && _kp._tracking)
                    {
                    _kp.stopMotion(x, y);
                    }
                }
            }
        }
    /**
     * Feeds drag positions to the zoom box; mouseMotion ignores them unless a drag has started.
     */
    static class mouseMotionHandler extends MouseMotionAdapter
        {
        private final KGraphicPanel _kp;

        mouseMotionHandler(KGraphicPanel p)
            {
            _kp = p;
            }
        public void
        mouseDragged(MouseEvent se)
            {
            int button = se.getButton();
            int x = se.getX();
            int y = se.getY();
            // Only zoom mode uses drag events; the box follows the pointer whichever button is
            // held.
            if (_kp._zoomEnable)
                {
                _kp.mouseMotion(x, y);
                }
            }
        }
    }
