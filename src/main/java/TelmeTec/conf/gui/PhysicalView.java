/*
 * Shows a grid of module serial numbers for a chosen barrel and row range. A barrel box offering 3
 * to 6 and two row boxes each drive updateDisplay, which rebuilds the centre panel from scratch on
 * every change. The row boxes use ComboModel, whose length is read from the barrel box on each
 * query, so a barrel change fires contentsChanged on both row models to make them re-read their
 * lists. The start and end boxes are linked the same way, each notifying the other's model before
 * redrawing.
 */
package TelmeTec.conf.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

import sctConf.Configuration;
import sctConf.ConfigurationException;

public class PhysicalView extends JFrame {
    Configuration config;
    JComboBox barrel;
    JComboBox rowStart;
    JComboBox rowEnd;
    JPanel centre;

    public PhysicalView(Configuration config) {
        super();
        this.config = config;
        JPanel buttons = new JPanel();
        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                dispose();
            }
        });
        buttons.add(close);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        JPanel north = new JPanel();
        Integer items[] = new Integer[4];
        items[0] = new Integer(3);
        items[1] = new Integer(4);
        items[2] = new Integer(5);
        items[3] = new Integer(6);
        barrel = new JComboBox(items);
        // The selection is set before the listener below is added, because that listener reaches
        // rowStart and rowEnd, which are still null at this point.
        barrel.setSelectedItem(new Integer(3));
        barrel.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // Layer has changed - update the other boxes.
                ((ComboModel)(rowStart.getModel())).fireListeners();
                ((ComboModel)(rowEnd.getModel())).fireListeners();
                updateDisplay();
            }
        });
        
        north.add(barrel);
        // The initial range is row 0 up to but not including row 3, so the first display holds
        // three rows.
        rowStart = new JComboBox(new ComboModel(0));
        rowStart.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                ((ComboModel)(rowEnd.getModel())).fireListeners();
                updateDisplay();
            }
        });
        north.add(rowStart);
        rowEnd = new JComboBox(new ComboModel(3));
        rowEnd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                ((ComboModel)(rowStart.getModel())).fireListeners();
                updateDisplay();
            }
        });
        north.add(rowEnd);
        getContentPane().add(north, BorderLayout.NORTH);

        centre = new JPanel();
        // This call must come after all three boxes and centre exist, since updateDisplay reads
        // each of them.
        updateDisplay();

        getContentPane().add(centre, BorderLayout.CENTER);
    }

    public void updateDisplay() {
        centre.removeAll();
        centre.setLayout(new GridLayout(1, 4));
        JPanel asideg = new JPanel();
        asideg.setLayout(new GridLayout(0, 12));

        int theBarrel = ((Integer) barrel.getSelectedItem()).intValue();
        int start = ((Integer) rowStart.getSelectedItem()).intValue();
        int end = ((Integer) rowEnd.getSelectedItem()).intValue();

        // Positions run from -6 to 6 with 0 skipped, giving twelve labels per row that fill
        // exactly one line of the twelve-column grid; for example, rows 0 to 3 produce 36 labels.
        // If end is not above start, no labels are added.
        for (int r = start; r < end; r++) {
            for (int p = -6; p <= 6; p++) {
                if (p != 0) {
                    StringHolder serial = new StringHolder();
                    try {
                        IntHolder rod = new IntHolder();
                        IntHolder mid = new IntHolder();

                        // Barrel, row and position are first mapped to a ROD and MID number, then
                        // those to a serial; a failure at either step falls back to the position
                        // label.
                        config.translateFromBarrel(theBarrel, r, p, rod, mid);
                        config.translateToSN(rod.value, mid.value, serial);
                    } catch (ConfigurationException e) {
                        serial.value = "position " + p;
                    }
                    asideg.add(new JLabel(serial.value + " "));
                }
            } 
        }

        centre.add(asideg);
        // After removeAll, the panel is revalidated and repainted so that Swing lays out and draws
        // the new labels in place of the removed ones.
        centre.revalidate();
        asideg.doLayout();
        centre.repaint();
    }

    /**
     * List model of row numbers where element i is simply Integer i and the list length depends on
     * the current barrel. setSelectedItem only stores the value and notifies no listener.
     */
    public class ComboModel implements ComboBoxModel {
        Integer selection;
        Vector listeners;
        
        ComboModel(int i) {
            selection = new Integer(i);
            listeners = new Vector();
        }

        public Object getSelectedItem() {
            return selection;
        }

        public void setSelectedItem(Object o) {
            selection = (Integer) o;
        }

        public void addListDataListener(ListDataListener o) {
            listeners.add(o);
        }

        public Object getElementAt(int index) {
            return new Integer(index);
        }

        public int getSize() {
            int theBarrel = ((Integer) barrel.getSelectedItem()).intValue();
            int result = 0;

            // For example, barrel 5 gives 48 rows, numbered 0 to 47; a barrel outside 3 to 6 would
            // give an empty list.
            switch (theBarrel) {
            case 3:
                result = 32;
                break;
            case 4:
                result = 40;
                break;
            case 5:
                result = 48;
                break;
            case 6:
                result = 56;
                break;
            }
            return result;
        }
        
        public void fireListeners() {
            for (int i = 0; i < listeners.size(); i++) {
                // The range 0 to 56 covers the longest list, the one for barrel 6.
                ListDataEvent ev = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, 56);
                ((ListDataListener) listeners.get(i)).contentsChanged(ev);
            }
        }
        
        public void removeListDataListener(ListDataListener o) {
            listeners.remove(o);
        }

    }
}
