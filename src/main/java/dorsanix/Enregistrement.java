/*
 * Lets a user record stock movements in the produit table and shows every row of that table. The
 * constructor places labels, fields and buttons on a panel by absolute bounds, then fills a table
 * from a query sorted by expiry date, latest first. Each of the four action buttons reads the same
 * text fields, runs one parameterized SQL statement through the shared Connectage object and
 * reports the outcome in a dialog. It then disposes this frame and opens a fresh one, which
 * reloads the table. VERIFIER hands over to the Verif frame instead.
 */
package dorsanix;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class Enregistrement extends JFrame
{
    /**
     * Used by every button handler to build its statement; the constructor replaces it with a new
     * instance just before loading the table.
     */
    Connectage cn = new Connectage();
    /**
     * Holds the most recent statement: the table load's plain statement, or the prepared statement
     * the last button built.
     */
    Statement st;
    /**
     * Set only by the table load in the constructor; the button handlers never read or set it.
     */
    ResultSet rst;
    JLabel lbtitre, lbcode, lbdatexp, lbqte;
    JTextField tfcode, tfdatexp, tfqte;
    JButton bajt, bsup, bdep, bret, bverif;
    JTable tb1;
    JScrollPane scrl1;
    
    public Enregistrement()
    {
        setTitle("chcode_appli");
        setSize(800,600);
        setLocationRelativeTo(null);
        
        final JPanel pn = new JPanel();
        // With no layout manager, a component shows only where its own setBounds places it, so any
        // component added to this panel needs explicit bounds.
        pn.setLayout(null);
        pn.setBackground(new Color(150,255,240));
        add(pn);
        
        lbtitre = new JLabel("Enregistrement des dépôts et retraits de produits dans le stock");
        lbtitre.setBounds(110, 20, 600, 30);
        lbtitre.setFont(new Font("Arial", Font.BOLD, 18));
        pn.add(lbtitre);
        
      
        lbcode = new JLabel("Code produit");
        lbcode.setBounds(80, 80, 100, 25);
        lbcode.setFont(new Font("Arial", Font.BOLD, 16));
        pn.add(lbcode);
        
        tfcode = new JTextField();
        tfcode.setBounds(220, 80, 150, 25);
        pn.add(tfcode);
        
        
        lbdatexp = new JLabel("Date expiration");
        lbdatexp.setBounds(65, 120, 150, 25);
        lbdatexp.setFont(new Font("Arial", Font.BOLD, 16));
        pn.add(lbdatexp);
        
        // Starts with a format hint, not a date; the text is bound to the SQL as it stands, so the
        // user has to overwrite it.
        tfdatexp = new JTextField(" aaaa-mm-jj");
        tfdatexp.setBounds(220, 120, 150, 25);
        pn.add(tfdatexp);
        
        lbqte = new JLabel("Quantité");
        lbqte.setBounds(115, 160, 100, 25);
        lbqte.setFont(new Font("Arial", Font.BOLD, 16));
        pn.add(lbqte);
        
        tfqte = new JTextField();
        tfqte.setBounds(220, 160, 150, 25);
        pn.add(tfqte);
  
        bverif = new JButton("VERIFIER");
        bverif.setBounds(530, 80, 100, 25);        
        bverif.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e)
           {
               // Disposing before opening Verif keeps a single frame of the program on screen.
               dispose();
               Verif vf = new Verif();
               vf.setVisible(true);
           } 
        });
        pn.add(bverif);
  
        bdep = new JButton("DEPOT");
        bdep.setBounds(130, 220, 100, 25);
        bdep.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e)
           {
               String code = tfcode.getText();
               String dateExp = tfdatexp.getText();
               String qte = tfqte.getText();
               
               // There is no column list, so the three values fill the table's columns in their
               // declared order, which must therefore be code, expiry date, quantity.
               String qq = "insert into produit values(?,?,?)";
               
               try
               {
                   PreparedStatement ps = cn.laconnexion().prepareStatement(qq);
                   ps.setString(1, code);
                   ps.setString(2, dateExp);
                   ps.setString(3, qte);
                   // st only records this statement; the update itself runs through ps.
                   st = ps;
                   ps.executeUpdate();
                   JOptionPane.showMessageDialog(null, "DEPOT EFFECTUE!"); 
               }
               catch(SQLException ex)
               {
                   JOptionPane.showMessageDialog(null, "IMPOSSIBLE DE FAIRE LE DEPOT!", null, JOptionPane.ERROR_MESSAGE);
               }
               // Runs after success and failure alike: the frame is replaced by a new one whose
               // constructor re-reads the table, so the list shows the change.
               dispose();
               
               Enregistrement eg = new Enregistrement();
               eg.setVisible(true); 
           } 
        });
        pn.add(bdep);
        
        bajt = new JButton("AJOUT");
        bajt.setBounds(130, 260, 100, 25);        
        bajt.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e)
           {
               String code = tfcode.getText();
               String dateExp = tfdatexp.getText();
               String qte = tfqte.getText();
               
               // Adds to the stock of the row matching both date and code. For example, a row with
               // nbre 12 and a typed quantity of 5 ends at 17. The quantity is bound as text, and
               // the database does the arithmetic.
               String qq = "update produit set nbre=nbre+? where datexp=? and codeprod=?";
               
               try
               {
                   PreparedStatement ps = cn.laconnexion().prepareStatement(qq);
                   ps.setString(1, qte);
                   ps.setString(2, dateExp);
                   ps.setString(3, code);
                   st = ps;
                   ps.executeUpdate();
                   JOptionPane.showMessageDialog(null, "Insertion réussie!"); 
               }
               catch(SQLException ex)
               {
                   JOptionPane.showMessageDialog(null, "Impossible d'ajouter!", null, JOptionPane.ERROR_MESSAGE);
               }
               // Same reload as after DEPOT, so the table shows the new count.
               dispose();
              
               Enregistrement eg = new Enregistrement();
               eg.setVisible(true); 
           } 
        });
        pn.add(bajt);
        
        bret = new JButton("RETRAIT");
        bret.setBounds(270, 220, 100, 25);        
        bret.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e)
           {
               String code = tfcode.getText();
               String dateExp = tfdatexp.getText();
               String qte = tfqte.getText();
               
               // Same as AJOUT but subtracting: a row with nbre 12 and a typed quantity of 5 ends
               // at 7.
               String qq = "update produit set nbre=nbre-? where datexp=? and codeprod=?";
               
               try
               {
                   PreparedStatement ps = cn.laconnexion().prepareStatement(qq);
                   ps.setString(1, qte);
                   ps.setString(2, dateExp);
                   ps.setString(3, code);
                   st = ps;
                   ps.executeUpdate();
                   JOptionPane.showMessageDialog(null, "retrait éffectué!"); 
               }
               catch(SQLException ex)
               {
                   JOptionPane.showMessageDialog(null, "Impossible de faire le retrait!", null, JOptionPane.ERROR_MESSAGE);
               }
               dispose();
               
               Enregistrement eg = new Enregistrement();
               eg.setVisible(true); 
           } 
        });
        pn.add(bret);
        
        bsup = new JButton("SUPPRESSION");
        bsup.setBounds(270, 260, 130, 25);        
        bsup.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e)
           {
               String code = tfcode.getText();
               String dateExp = tfdatexp.getText();
               
               // Removes every row with this code and this date, so the whole batch goes at once;
               // the quantity field is not read.
               String qq = "delete from produit where codeprod=? and datexp=?";
               
               try
               {
                   PreparedStatement ps = cn.laconnexion().prepareStatement(qq);
                   ps.setString(1, code);
                   ps.setString(2, dateExp);
                   st = ps;
                   // The statement is prepared before the confirmation, but only OK runs it.
                   // Cancel or closing the dialog deletes nothing and still falls through to the
                   // frame reload below.
                   if(JOptionPane.showConfirmDialog(null, "Voulez-vous supprimer?", null, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
                   {
                       ps.executeUpdate();
                       JOptionPane.showMessageDialog(null, "Suppréssion éffectuée!"); 
                   }
               }
               catch(SQLException ex)
               {
                   JOptionPane.showMessageDialog(null, "Impossible de supprimer!", null, JOptionPane.ERROR_MESSAGE);
               }
               dispose();
               
               Enregistrement eg = new Enregistrement();
               eg.setVisible(true); 
           } 
        });
        pn.add(bsup);
        
       
        
        DefaultTableModel df = new DefaultTableModel();
        
        // init must run before setModel, since it is what creates tb1 and scrl1.
        init();
        df.addColumn("Code produit ");
        df.addColumn("Quantité");
        df.addColumn("Date expiration");
        
            
        tb1.setModel(df);
        
        pn.add(scrl1);
        // desc puts the latest expiry dates at the top of the table.
        String sql = "select * from produit order by datexp desc";
        cn = new Connectage();
      
        try
        {
            st = cn.laconnexion().createStatement();
            rst = st.executeQuery(sql);
            
            while(rst.next())
            {
                // Columns are read by name, so the display order is code, quantity, date, whatever
                // the column order the insert relies on.
                df.addRow(new Object[]{rst.getString("codeprod"), rst.getString("nbre"), rst.getString("datexp")});
            }
        }
        catch(SQLException ex)
        {
            // A failed load leaves the table with headers and no rows; the frame still opens.
            JOptionPane.showMessageDialog(null, "Impossible d'afficher les produits!", null, JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
     * Builds the table and its scroll pane at the bottom of the window; the caller gives the table
     * its model and adds the pane to the panel.
     */
    private void init()
    {
            tb1 = new JTable();
            scrl1 = new JScrollPane();
            scrl1.setViewportView(tb1);
            scrl1.setBounds(20, 300, 740, 250);
    }
    /**
     * Entry point: the program starts on the recording frame.
     */
    public static void main(String []args)
    {
        Enregistrement eng = new Enregistrement();
        eng.setVisible(true);
    }
}
