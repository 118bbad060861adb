/*
 * Shows the details of one grid proxy credential in a Swing panel: subject, identity, issuer,
 * proxy type, key strength, remaining lifetime and file path in labels, and every VOMS attribute
 * certificate in a scrolling text area. The form-editor method builds the widgets and the layout,
 * and the hand-written initialisation then fills them from the credential. Both helper methods
 * feed that fill step: one turns seconds into an HH:MM:SS string, and the other walks the parsed
 * VOMS attributes and builds the text block.
 */
package uk.ac.fenroria.escience.gui.vomsproxyinit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

import org.glite.voms.VOMSAttribute;
import org.glite.voms.VOMSValidator;
import org.globus.gsi.GSIConstants;
import org.globus.gsi.GlobusCredential;

public class VomsProxyInfoPanel extends JPanel {

    /**
     * Formats each attribute certificate's expiry time. The fixed English locale keeps day and
     * month names in English whatever the default locale is.
     */
    SimpleDateFormat df =
            new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy z",
            Locale.ENGLISH);

    /** Creates new form VomsProxyInfoPanel */
    public VomsProxyInfoPanel() {
        // With no credential, the labels keep the placeholder texts set by the form editor, and
        // the text area stays empty.
        initComponents();
    }

    public VomsProxyInfoPanel(GlobusCredential proxy, String filepath) {
        // This call must come first, because it creates the label fields that the next call writes
        // into; the other order would fail on null fields.
        initComponents();
        initMyComponents(proxy, filepath);
    }

    private void initMyComponents(GlobusCredential proxy, String filepath) {
        // With a null credential every label reads "no proxy" and the attribute text area is not
        // touched.
        if (proxy == null) {
            this.subjectLabel.setText("no proxy");
            this.identityLabel.setText("no proxy");
            this.issuerLabel.setText("no proxy");
            this.typeLabel.setText("no proxy");
            this.strengthLabel.setText("no proxy");
            this.timeLeftLabel.setText("no proxy");
            this.pathLabel.setText("no proxy");
        } else {
            this.subjectLabel.setText(proxy.getSubject());
            this.identityLabel.setText(proxy.getIdentity());
            this.issuerLabel.setText(proxy.getIssuer());

            // The three recognised proxy types get a fixed description. Any other type falls
            // through to its raw integer value.
            if (proxy.getProxyType() == GSIConstants.GSI_2_PROXY) {
                typeLabel.setText("GT2 full legacy globus proxy (10)");
            } else if (proxy.getProxyType() == GSIConstants.GSI_3_IMPERSONATION_PROXY) {
                typeLabel.setText("GT3 Proxy draft compliant impersonation proxy (14)");
            } else if (proxy.getProxyType() == GSIConstants.GSI_4_IMPERSONATION_PROXY) {
                typeLabel.setText("GT4 RFC 3820 compliant impersonation proxy (18)");
            } else {
                typeLabel.setText("" + proxy.getProxyType());
            }



            // A null path shows an empty label rather than the text "null".
            if (filepath != null) {
                this.pathLabel.setText(filepath);
            } else {
                this.pathLabel.setText("");
            }



            this.strengthLabel.setText("" + proxy.getStrength() + " bits");
            // The credential's remaining time is in seconds, so 5400 is shown as 01:30:00.
            this.timeLeftLabel.setText(secondsToHHMMSS(proxy.getTimeLeft()));
            try {
                //fill the jextarea with voms information.
                jTextArea1.setText(getVomsAttributeString(proxy));
            } catch (ParseException ex) {
                // A parse failure is only logged. The labels above are already filled, so the
                // panel still shows them and only the text area stays blank.
                Logger.getLogger(VomsProxyInfoPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Builds one text block per VOMS attribute certificate found in the credential's certificate
     * chain, with its VO, holder, issuer, each FQAN, expiry, time left and server host:port. If
     * the chain carries no attributes, the result is an empty string.
     */
    private String getVomsAttributeString(GlobusCredential proxy) throws ParseException {
        StringBuffer buff = new StringBuffer();

        // The library returns a raw Vector, so each element is cast to VOMSAttribute in the loop.
        Vector atts = VOMSValidator.parse(proxy.getCertificateChain());
        for (Object obj : atts) {
            //print the attribute already parsed:
            VOMSAttribute att = (VOMSAttribute) obj;

            buff.append("=== VO " + att.getVO() + " extension information ===\n");
            buff.append("VO : " + att.getVO() + "\n");
            buff.append("Subject : " + att.getHolder() + "\n");
            buff.append("Issuer : " + att.getIssuer() + "\n");
            // print the FQAN
            for (Object fqan : att.getListOfFQAN()) {
                buff.append("attribute : " + fqan + "\n");
            }
            buff.append("Valid until : " + df.format(att.getNotAfter()) + "\n");
            // Remaining time is notAfter minus now in milliseconds, divided by 1000 with
            // truncation. For example, 7,200,500 ms gives 7200 s, shown as 02:00:00. An expired
            // attribute certificate shows 00:00:00.
            buff.append("Time left : " + secondsToHHMMSS(Math.max(0, (att.getNotAfter().getTime() - System.currentTimeMillis()) / 1000)) + "\n");
            // The extra newline leaves a blank line between the blocks of consecutive attribute
            // certificates.
            buff.append("uri : " + att.getHost() + ":" + att.getPort() + "\n\n");

        }

        return buff.toString();
    }

    /**
     * Splits the seconds with whole-number division: 3725 gives 1 hour and a remainder of 125,
     * which is 2 minutes and 5 seconds, so the result is "01:02:05". Each part is zero-padded to
     * at least two digits, so 360000 seconds gives "100:00:00".
     */
    private String secondsToHHMMSS(long secs) {
        int hours = (int) (secs / 3600),
                remainder = (int) (secs % 3600),
                minutes = remainder / 60,
                seconds = remainder % 60;

        return ((hours < 10 ? "0" : "") + hours
                + ":" + (minutes < 10 ? "0" : "") + minutes
                + ":" + (seconds < 10 ? "0" : "") + seconds);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The form-editor layout puts the caption labels jLabel1 to jLabel7 in one column and the
        // matching value labels in a second column 30 pixels to the right. The attribute text area
        // goes below both, inside a scroll pane.
        jLabel1 = new javax.swing.JLabel();
        subjectLabel = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        issuerLabel = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        identityLabel = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        typeLabel = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        strengthLabel = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        timeLeftLabel = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        pathLabel = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();

        jLabel1.setText("Subject :");

        subjectLabel.setText("jLabel7");

        jLabel2.setText("Issuer :");

        issuerLabel.setText("jLabel8");

        jLabel3.setText("Identity : ");

        identityLabel.setText("jLabel9");

        jLabel4.setText("Type : ");

        typeLabel.setText("jLabel10");

        jLabel5.setText("Strength : ");

        strengthLabel.setText("jLabel11");

        jLabel6.setText("Time left (HH:MM:SS): ");

        // The time-left value is drawn in red to set it apart from the other values.
        timeLeftLabel.setForeground(new java.awt.Color(255, 0, 51));
        timeLeftLabel.setText("jLabel12");

        jLabel7.setText("File Path :");

        pathLabel.setText("jLabel8");

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jTextArea1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Voms Attribute Certificates", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 11), new java.awt.Color(0, 51, 204)));
        // The text area sits inside a scroll pane, so a long list of attribute certificates can be
        // scrolled instead of stretching the panel.
        jScrollPane1.setViewportView(jTextArea1);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 787, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jLabel1)
                            .add(jLabel2)
                            .add(jLabel3)
                            .add(jLabel4)
                            .add(jLabel5)
                            .add(jLabel6)
                            .add(jLabel7))
                        .add(30, 30, 30)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(pathLabel)
                            .add(timeLeftLabel)
                            .add(strengthLabel)
                            .add(typeLabel)
                            .add(identityLabel)
                            .add(issuerLabel)
                            .add(subjectLabel))))
                .addContainerGap())
        );
        // Each caption and its value share a baseline row. The path row is leading-aligned, and an
        // 18-pixel gap separates it from the scroll pane, which takes up any spare height.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(subjectLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(issuerLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel3)
                    .add(identityLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel4)
                    .add(typeLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel5)
                    .add(strengthLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel6)
                    .add(timeLeftLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(pathLabel)
                    .add(jLabel7))
                .add(18, 18, 18)
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 188, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel identityLabel;
    private javax.swing.JLabel issuerLabel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JLabel pathLabel;
    private javax.swing.JLabel strengthLabel;
    private javax.swing.JLabel subjectLabel;
    private javax.swing.JLabel timeLeftLabel;
    private javax.swing.JLabel typeLabel;
    // End of variables declaration//GEN-END:variables
}
