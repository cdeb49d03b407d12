package kmi.parameditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kmi.tools.Callback;
import kmi.tools.Parameters;

//------------------------------------------------------------------------------
//  Module:  ParamWidget.class
//
//  Description:
//  Base of the parameter editor's rows: a prompt on the left and the entry
//  component (set by the subclass) on the right. When the component gets the
//  focus, the focus callback is invoked with this widget and its help text.
//  Subclasses are created by name, so they need a no-argument constructor.
//
//------------------------------------------------------------------------------
//
public abstract class ParamWidget extends JPanel {

    private String _key = "";
    private String _prompt = "";
    private String _help = "";
    private String _defaultVal = "";
    private JComponent _component = null;
    private JLabel _promptLabel = new JLabel();
    private Callback _focusGainedCallback = null;
    private Frame _parentFrame = null;

    public ParamWidget() {
        setLayout(new BorderLayout(10, 0));
        add(_promptLabel, BorderLayout.WEST);
        setFocusBorder(false);
    }

    // Reads the widget's settings from cfgBlk and its current value from values.
    public abstract void init(Parameters cfgBlk, Parameters values, Frame parent);

    // The opening that init shares: the parent frame, the block's Name, Prompt and Help, and
    // the stored value, over the block's Default, as the default value. Returns that value.
    protected String initRow(Parameters cfgBlk, Parameters values, Frame parent) {
        setParentFrame(parent);
        setKey(cfgBlk.getValue("Name"));
        setPrompt(cfgBlk.getValue("Prompt"));
        setHelp(cfgBlk.getValue("Help"));
        String value = values.getValue(getKey(), cfgBlk.getValue("Default"));
        setDefaultVal(value);
        return value;
    }

    // The value entered.
    public abstract String getCurrentVal();

    // Tests the value entered; on failure tells the user, with parent as owner of the message.
    public abstract boolean isValidContent(Component parent);

    public void setComponent(JComponent c) {
        if (_component != null)
            remove(_component);
        _component = c;
        add(c, BorderLayout.CENTER);
        c.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                setFocusBorder(false);
                if (_focusGainedCallback != null)
                    _focusGainedCallback.invoke(ParamWidget.this, _help);
            }
        });
    }

    public JComponent getComponent() {
        return _component;
    }

    // Focus goes to the entry component.
    public void requestFocus() {
        if (_component != null)
            _component.requestFocus();
        else
            super.requestFocus();
    }

    // Marks the widget (true), for instance when its value is invalid.
    public void setFocusBorder(boolean on) {
        setBorder(on ? BorderFactory.createLineBorder(Color.red, 2) : BorderFactory.createEmptyBorder(2, 2, 2, 2));
    }

    public void setFocusGainedCallback(Callback cb) {
        _focusGainedCallback = cb;
    }

    public void setKey(String key) {
        _key = key == null ? "" : key;
    }

    public String getKey() {
        return _key;
    }

    public void setPrompt(String prompt) {
        _prompt = prompt == null ? "" : prompt;
        _promptLabel.setText(_prompt);
    }

    public String getPrompt() {
        return _prompt;
    }

    public void setHelp(String help) {
        _help = help == null ? "" : help;
    }

    public void setDefaultVal(String val) {
        _defaultVal = val;
    }

    public String getDefaultVal() {
        return _defaultVal;
    }

    public void setParentFrame(Frame parent) {
        _parentFrame = parent;
    }
}
