/*
 * Shows a fixed grid of text cells inside a scroll pane, where each cell's model value is a label
 * whose text and colors hold the cell's state. init builds an uneditable model, fills every cell
 * with an empty label and installs a renderer that copies each label's colors onto the shared
 * renderer component, so the setters change a label and the table shows the change when it next
 * paints. The cell methods cast model values to TableLabel, which holds because init fills every
 * cell before any of them can run. Header tooltips come from a per-column array indexed by model
 * column.
 */
package kmi.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/********************************************************************************
 * Scroll pane containing a table of labels.
 */
public class StringTableScrollPane
        extends JScrollPane {
    /**
     * Overrides header creation so the header asks this class for tooltips; the mouse x maps to a
     * view column and then to its model index, so a tooltip stays with its column after columns
     * are reordered.
     */
    private JTable _jTable = new JTable() {
        protected JTableHeader createDefaultTableHeader() {
            return new JTableHeader(columnModel) {
                public String getToolTipText(MouseEvent e) {
                    String tip = null;
                    Point p = e.getPoint();
                    int index = columnModel.getColumnIndexAtX(p.x);
                    if (index >= 0) {
                        int realIndex =
                                columnModel.getColumn(index).getModelIndex();
                        // A null tooltip array means no header tooltips at all; returning null
                        // tells Swing to show none.
                        if (realIndex >= 0 && _colTooltips != null) {
                            return _colTooltips[realIndex];
                        }
                    }
                    return null;
                }
            };
        }
    };
    private int _nRows = 0;
    private int _nCols = 0;
    private String[] _colTitles = null;
    /**
     * Package visible and read by the anonymous header above; entries are indexed by model column
     * and set through setTooltips.
     */
    String[] _colTooltips = null;
    private DefaultTableModel _model = null;

    /**
     * Rejects zero columns or zero rows with an Error; the number of titles fixes the column
     * count, and the whole table is built before the constructor returns.
     */
    public StringTableScrollPane( String[] colTitles, int nRows ) {
        if ( colTitles.length < 1 ) {
            throw new Error( "colTitle.length out of range." );
        }
        if ( nRows < 1 ) {
            throw new Error( "nRows out of range." );
        }
        _nRows = nRows;
        _colTitles = colTitles;
        _nCols = _colTitles.length;
        init();
    }

    public int getNRows() {
        return _nRows;
    }

    public int getNColumns() {
        return _nCols;
    }

    /**
     * Blanks the text of every cell but keeps each cell's colors.
     */
    public void clear() {
        for ( int r = 0; r < _nRows; r++ ) {
            for ( int c = 0; c < _nCols; c++ ) {
                TableLabel label = (TableLabel)_model.getValueAt( r, c );
                label.setText( "" );
            }
        }
    }

    /**
     * Writes each cell's own coordinates, e.g. row 2, column 3 shows " 2,3 ".
     */
    public void demoFill() {
        for ( int r = 0; r < _nRows; r++ ) {
            for ( int c = 0; c < _nCols; c++ ) {
                TableLabel label = (TableLabel)_model.getValueAt( r, c );
                label.setText( " " + r + "," + c + " " );
            }
        }
    }

    /**
     * Returns null for a row or column at or past the grid size instead of throwing.
     */
    public String getTextAt( int r, int c ) {
        if ( r >= _nRows || c >= _nCols ) {
            return null;
        }
        TableLabel label = (TableLabel)_model.getValueAt( r, c );
        if ( label != null ) {
            return label.getText();
        }
        return null;
    }

    /**
     * Coordinates at or past the grid size are ignored without any error.
     */
    public void setTextAt( int r, int c, String sText ) {
        if ( r >= _nRows || c >= _nCols ) {
            return;
        }
        TableLabel label = (TableLabel)_model.getValueAt( r, c );
        if ( label != null ) {
            label.setText( sText );
        }
    }

    public void setTooltips( String[] sTips ) {
        _colTooltips = sTips;
    }

    public String getColumnTitle( int i ) {
        return _colTitles[i];
    }

    /**
     * Stores the color on the cell label; the renderer reads it back at paint time.
     */
    public void setBgColorAt( int r, int c, Color color ) {
        if ( r >= _nRows || c >= _nCols ) {
            return;
        }
        TableLabel label = (TableLabel)_model.getValueAt( r, c );
        if ( label != null ) {
            label.setBackground( color );
        }
    }

    public void setFgColorAt( int r, int c, Color color ) {
        if ( r >= _nRows || c >= _nCols ) {
            return;
        }
        TableLabel label = (TableLabel)_model.getValueAt( r, c );
        if ( label != null ) {
            label.setForeground( color );
        }
    }

    /**
     * A minimum of 1 and a maximum of ten times the preferred width let the user resize freely,
     * e.g. a width of 46 allows up to 460.
     */
    public void setColWidth( int c, int w ) {
        TableColumn tcol = _jTable.getColumnModel().getColumn( c );
        tcol.setMinWidth( 1 );
        tcol.setMaxWidth( 10 * w );
        tcol.setPreferredWidth( w );
    }

    public void setHeaderFont( Font f, int h ) {
        JTableHeader header = _jTable.getTableHeader();
        header.setFont( f );
        header.updateUI();
    }

    public Font getHeaderFont() {
        return _jTable.getTableHeader().getFont();
    }

    public void setCellFont( Font f ) {
        _jTable.setFont( f );
   }

    public Font getCellFont() {
        return _jTable.getFont();
    }

    /**
     * Order matters: the model must be set before cells are filled, and every cell must hold a
     * TableLabel before any getter casts it. Auto-resize is off so the widths from setColWidth are
     * kept instead of being stretched to the viewport.
     */
    private void init() {
        _model = new UnEditableTableModel( this, _colTitles, _nRows );
        _jTable.setModel( _model );
        _jTable.setRowSelectionAllowed( false );
        _jTable.setColumnSelectionAllowed( false );
        _jTable.setCellSelectionEnabled( false );
        _jTable.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
        _jTable.setDefaultRenderer( Object.class,
                                    new ColorTableCellRenderer( this ) );
        for ( int r = 0; r < _nRows; r++ ) {
            for ( int c = 0; c < _nCols; c++ ) {
                _model.setValueAt( new TableLabel( this, "" ), r, c );
            }
        }
        for ( int i = 0; i < _nCols; i++ ) {
            // Width grows by 11 pixels per title character with a floor of 20, e.g. "Name" gives
            // 4*11+2 = 46, while "X" gives 13 and is raised to 20.
            int w = _colTitles[i].length() * 11 + 2;
            if ( w < 20 ) {
                w = 20;
            }
            setColWidth( i, w );
        }
        this.setViewportView( _jTable );
    }

    ///////////////////////////////////////////////////////////////////////////

    private static class TableLabel
            extends JLabel {
        private final StringTableScrollPane owner;

        public TableLabel( StringTableScrollPane owner, String s ) {
            super( s );
            this.owner = owner;
        }

        /**
         * DefaultTableCellRenderer shows a value through its toString, so this is what puts the
         * label's text into the cell.
         */
        public String toString() {
            return this.getText();
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private static class UnEditableTableModel
            extends DefaultTableModel {
        private final StringTableScrollPane owner;

        public UnEditableTableModel( StringTableScrollPane owner,
                                     Object[] colTitles, int nRows ) {
            super( colTitles, nRows );
            this.owner = owner;
        }

        /**
         * Returning false for every cell keeps the stored labels from being replaced by editor
         * input.
         */
        public boolean isCellEditable( int x, int y ) {
            return false;
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private static class ColorTableCellRenderer
            extends DefaultTableCellRenderer {
        private final StringTableScrollPane owner;

        private ColorTableCellRenderer( StringTableScrollPane owen ) {
            this.owner = owen;
        }

        public Component getTableCellRendererComponent( JTable table,
                Object value, boolean isSelected, boolean hasFocus,
                int row, int column ) {
            Component c = super.getTableCellRendererComponent( table, value,
                    isSelected, hasFocus, row, column );
            // Every cell value is a TableLabel from init, so the cast holds; the label's colors
            // then override whatever the superclass chose, including selection colors.
            Component coloredComponent = (Component)value;
            c.setBackground( ( coloredComponent.getBackground() ) );
            c.setForeground( ( coloredComponent.getForeground() ) );
            return c;
        }
    }
}
