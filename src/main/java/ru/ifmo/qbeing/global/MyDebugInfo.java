/*
 * Shows a small Swing window of live population counts read from the GlobalStrategy singleton and
 * the QBeing class. start() lays out caption and value label pairs and makes the frame visible.
 * updateData() then recomputes every count and rewrites the value labels. It must only run after
 * start(), because the value labels stay null until start() creates them. Each update is a fresh
 * snapshot, so nothing carries over between calls.
 */
package ru.ifmo.qbeing.global;

import java.awt.GridLayout;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JLabel;

import ru.ifmo.qbeing.QBeing;
import ru.ifmo.qbeing.common.BeingType;

@SuppressWarnings("serial")
public class MyDebugInfo extends JFrame {

    /**
     * Value labels whose text updateData() replaces. They are created in start(), which must run
     * first.
     */
    private JLabel eaters;
    private JLabel explorers;
    private JLabel eat_prod;
    private JLabel eat_srch;
    private JLabel eat_go;
    private JLabel exp_hungry;
    private JLabel exp_srch;
    private JLabel dead;

    public MyDebugInfo() {
        super("debug");
    }

    public void start() {
        // Eight rows of two columns: each caption is added just before its value label, so the add
        // order below decides which caption sits beside which value.
        GridLayout gridLayout = new GridLayout(8, 2);
        getContentPane().setLayout(gridLayout);
        getContentPane().add(new JLabel("eaters: "));
        eaters = new JLabel();
        getContentPane().add(eaters);
        getContentPane().add(new JLabel("explorers: "));
        explorers = new JLabel();
        getContentPane().add(explorers);
        getContentPane().add(new JLabel("producers: "));
        eat_prod = new JLabel();
        getContentPane().add(eat_prod);
        getContentPane().add(new JLabel("eater_search: "));
        eat_srch = new JLabel();
        getContentPane().add(eat_srch);
        getContentPane().add(new JLabel("eater_go: "));
        eat_go = new JLabel();
        getContentPane().add(eat_go);
        getContentPane().add(new JLabel("exp_hungry: "));
        exp_hungry = new JLabel();
        getContentPane().add(exp_hungry);
        getContentPane().add(new JLabel("exp_search: "));
        exp_srch = new JLabel();
        getContentPane().add(exp_srch);
        getContentPane().add(new JLabel("dead: "));
        dead = new JLabel();
        getContentPane().add(dead);
        setSize(200, 200);
        setVisible(true);
    }

    public void updateData() {
        eaters.setText(String.valueOf(GlobalStrategy.instance().getBeingsByTypeCount(BeingType.TYPE_EATER)));
        explorers.setText(String.valueOf(GlobalStrategy.instance().getBeingsByTypeCount(BeingType.TYPE_EXPLORER)));

        Set<QBeing> beings = GlobalStrategy.instance().getAllBeings();
        // Counts are rebuilt from zero on every call.
        int[] stats = new int[5]; // eat_prod, eat_srch, eat_go, exp_hungry, exp_srch
        // Each being lands in at most one slot by its exact state value. Beings in any other state
        // are skipped, so the five slots can sum to less than the total number of beings.
        for (QBeing being : beings) {
            if (being.getState() == 11) {
                stats[0]++;
            } else if (being.getState() == 13) {
                stats[1]++;
            } else if (being.getState() == 12) {
                stats[2]++;
            } else if (being.getState() == 15) {
                stats[3]++;
            } else if (being.getState() == 14) {
                stats[4]++;
            }
        }

        eat_prod.setText(String.valueOf(stats[0]));
        eat_srch.setText(String.valueOf(stats[1]));
        eat_go.setText(String.valueOf(stats[2]));
        exp_hungry.setText(String.valueOf(stats[3]));
        exp_srch.setText(String.valueOf(stats[4]));

        // The dead count comes from a static field on QBeing, not from the set of beings iterated
        // above.
        dead.setText(String.valueOf(QBeing.gdead));
    }

}
