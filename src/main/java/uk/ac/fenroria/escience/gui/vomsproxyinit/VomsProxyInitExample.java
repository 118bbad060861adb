/*
 * Loads the proxy before any setup, so a missing proxy file stops main at once. It then points the
 * VOMS system properties at the located directories and prints each vomses entry. Next it starts
 * VomsProxyInitNoRegenTask with the command-line arguments and waits for it. If the task failed,
 * main prints its exception and returns without opening a window.
 */
package uk.ac.fenroria.escience.gui.vomsproxyinit;

import java.io.File;

import javax.swing.JFrame;

import org.globus.gsi.GlobusCredential;

/**
 * Example caller: adds VOMS attribute certificates to the proxy at VomsSetupUtil.getProxyFile()
 * and shows the new proxy in a window. The arguments are vo:fqan entries, such as
 * testvo:/testvo/grp1.
 */
public class VomsProxyInitExample {

    public static void main(String[] args) throws Exception {
        GlobusCredential proxy = new GlobusCredential(VomsSetupUtil.getProxyFile());
        String vomsesDir = VomsSetupUtil.getVOMSES_LOCATION();
        VomsSetupUtil.setVomsProxyInitSystemProperties(VomsSetupUtil.getVOMSDIR_LOCATION(), vomsesDir, VomsSetupUtil.getCaDirPath());
        // Only plain files directly inside the vomses directory are read; subdirectories are
        // skipped, not searched.
        for (File vomses : new File(vomsesDir).listFiles()) {
            if (vomses.isFile()) {
                for (VoWrapper vo : VomsSetupUtil.readVomsesFile(vomses)) {
                    System.out.println("VO " + vo.getVoName() + " (" + vo.getAlias() + ") at " + vo.getServer() + ":" + vo.getServerPort());
                }
            }
        }

        VomsProxyInitNoRegenTask task = new VomsProxyInitNoRegenTask(proxy, args, false, 3600);
        task.start();
        // start() returns at once, so main polls isDone() every 100 ms with no time limit; a task
        // that never finishes keeps main waiting.
        while (!task.isDone()) {
            Thread.sleep(100);
        }
        if (task.getException() != null) {
            task.getException().printStackTrace();
            return;
        }
        JFrame frame = new JFrame("VOMS proxy");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(new VomsProxyInfoPanel(task.getProxy(), null));
        frame.pack();
        frame.setVisible(true);
    }
}
