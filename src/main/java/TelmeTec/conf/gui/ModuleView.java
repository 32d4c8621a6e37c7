/*
 * Opens a window describing one module: a column of labels with the module's name, MUR, ROD,
 * barrel and power strings, followed either by twelve chip labels or by a notice that no module
 * configuration exists. The configuration lookup decides which of these two endings appears, and
 * the Close button disposes the window.
 */
package TelmeTec.conf.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import sctConf.Configuration;
import sctConf.ConfigurationException;

public class ModuleView extends JFrame {
    Configuration config;
    ConfigGui.Module module;

    public ModuleView(Configuration config, ConfigGui.Module module) {
        super("Module " +module);
        this.module = module;
        this.config = config;
        //Add the buttons
        JPanel buttons = new JPanel();
        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                dispose();
            }
        });
        buttons.add(close);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        //Add the contents
        JPanel pan = new JPanel();
        // Zero rows and one column stack every label vertically, one per row.
        pan.setLayout(new GridLayout(0,1));
        pan.add(new JLabel(module.toString()));
        pan.add(new JLabel(module.getMUR()));
        pan.add(new JLabel(module.getROD()));
        pan.add(new JLabel(module.getBarrel()));
        pan.add(new JLabel(module.getPower()));
        try {
            // The returned configuration is not stored; only whether this call returns or throws
            // ConfigurationException decides between the chip rows and the notice.
            config.getModuleConfig(module.toString());
            for (int i = 0; i < 12; i++) {
                pan.add(new JLabel("Chip " + i));
            }  
        } catch (ConfigurationException e) {
            System.out.println("No module configuration!");
            pan.add(new JLabel("No module configuration defined!"));
        }
        getContentPane().add(pan, BorderLayout.CENTER);
    }
}
