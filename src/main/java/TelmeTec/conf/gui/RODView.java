/*
 * Shows one ROD: eight MUR panels in a two-by-four grid, with the ROD's own configuration above
 * them and a Close button below. Clicking a MUR panel opens a separate editor frame for that MUR
 * index, built from the same Configuration and Rod that this view holds. The ROD configuration is
 * looked up by partition, crate and index; when that lookup throws, a single notice replaces the
 * details.
 */
package TelmeTec.conf.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

import sctConf.Configuration;
import sctConf.ConfigurationException;
import sctConf.RodConfig;

public class RODView extends JFrame {
    Configuration config;
    ConfigGui.Rod rod;
    
    /**
     * Keeps the owning view rather than copies of its fields and reads config and rod only when a
     * click happens. Each click opens a new editor frame, so repeated clicks give several frames.
     */
    static class MURClickHandler extends MouseInputAdapter {
        int index;
        private final RODView view;
        
        public MURClickHandler(RODView view, int murIndex) {
            this.view = view;
            this.index = murIndex;
        }
         
        public void mouseClicked(MouseEvent e) {
            JFrame f = new JFrame("MUR editor");
            f.getContentPane().add(new MURPanel(view.config, view.rod, index, true), BorderLayout.CENTER);
            // Closing the editor disposes only that editor frame, not the ROD view.
            f.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    e.getWindow().dispose();
                }
            });
            f.pack();
            f.setVisible(true);
        }
    }
    
    public RODView(Configuration config, ConfigGui.Rod rod) {
        super("Modules in a ROD");
        this.rod = rod;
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
        
        JPanel pan = new JPanel();
        pan.setLayout(new GridLayout(2, 4));
        for (int i = 0; i < 8; i++) {
            MURPanel mp = new MURPanel(config, rod, i, false);
            mp.addMouseListener(new MURClickHandler(this, i));
            pan.add(mp);
        }
        getContentPane().add(pan, BorderLayout.CENTER);

        JPanel theRODConfig = new JPanel();
        try {
            RodConfig rc = config.getRodConfig( rod.partition(), rod.crate(), rod.index() );
            //Add address/ipram/idram/ext...
            theRODConfig.setLayout(new GridLayout(4, 2));
            theRODConfig.add(new JLabel("BaseAddress:"));
            // The base address is shown in hexadecimal; the three file names are taken from the
            // first slave entry only.
            theRODConfig.add(new JLabel(Long.toHexString(rc.baseAddress)));
            theRODConfig.add(new JLabel("IPRAM:"));
            theRODConfig.add(new JLabel(rc.slaves[0].ipramFile));
            theRODConfig.add(new JLabel("IDRAM:"));
            theRODConfig.add(new JLabel(rc.slaves[0].idramFile));
            theRODConfig.add(new JLabel("EXT:"));
            theRODConfig.add(new JLabel(rc.slaves[0].extFile));
        } catch (ConfigurationException e) {
            // The four label pairs appear only when the lookup succeeds; otherwise a single cell
            // holds the notice.
            theRODConfig.setLayout(new GridLayout(1, 1));
            theRODConfig.add(new JLabel("No Rod configuration information"));
        }
        getContentPane().add(theRODConfig, BorderLayout.NORTH);
    }
}
