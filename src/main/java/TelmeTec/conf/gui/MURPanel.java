package TelmeTec.conf.gui;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.omg.CORBA.IntHolder;

import sctConf.Configuration;
import sctConf.ConfigurationException;

/**
 * Shows the MUR at one place in a ROD's list with its modules' serial numbers; as an editor, each
 * of its numbers 1 to 6 with the module there, or free.
 */
public class MURPanel extends JPanel {

  public MURPanel(Configuration config, ConfigGui.Rod rod, int murIndex, boolean editor) {
    setLayout(new GridLayout(0, 1));
    setBorder(BorderFactory.createEtchedBorder());
    String[] lines = {"No MUR " + murIndex};
    try {
      int[] murs = config.listMURSInRod(rod.partition(), rod.crate(), rod.index());
      if (murIndex < murs.length) {
        String[] mods = config.listModulesInMUR(rod.partition(), murs[murIndex]);
        String[] shown = mods;
        if (editor) {
          shown = new String[6];
          for (int i = 0; i < 6; i++) {
            shown[i] = (i + 1) + ": free";
          }
          for (int i = 0; i < mods.length; i++) {
            IntHolder mur = new IntHolder();
            IntHolder number = new IntHolder();
            config.translateFromSN(mods[i], mur, number);
            shown[number.value - 1] = number.value + ": " + mods[i];
          }
        }
        add(new JLabel("MUR " + murs[murIndex]));
        lines = shown;
      }
    } catch (ConfigurationException e) {
      // The lookup failed: the panel says there is no MUR there.
    }
    for (int i = 0; i < lines.length; i++) {
      add(new JLabel(lines[i]));
    }
  }
}
