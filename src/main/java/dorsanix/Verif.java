/*
 * Shows which products will have expired by a chosen date and which have already expired. The
 * constructor builds the panel and fills the lower table once with rows whose expiry date is on or
 * before the database's current day. The Chercher button parses a typed date, swaps in a fresh
 * upper table and fills it with rows expiring on or before that date. ENREGISTRER closes this
 * frame and reopens the recording frame. The constructor and the search handler share cn, st and
 * rst.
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
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class Verif extends JFrame
{
    Connectage cn = new Connectage();
    Statement st;
    ResultSet rst;
    JLabel lbtitre, lbtitre2, lbcode, lbexp, lbchx;
    JTextField tfcode, tfdatexp, tfqte;
    JButton bval, benrg;
    JTable tb1, tb2;
    JScrollPane scrl1, scrl2;

    public Verif()
    {
        setTitle("chcode_appli");
        setSize(800,600);
        setLocationRelativeTo(null);
        
        final JPanel pn = new JPanel();
        pn.setLayout(null);
        pn.setBackground(new Color(150,255,240));
        add(pn);
        
        lbtitre = new JLabel("Liste des produits qui dépasseront leurs dates de péremption à la date indiquée");
        lbtitre.setBounds(40, 20, 700, 30);
        lbtitre.setFont(new Font("Arial", Font.BOLD, 18));
        pn.add(lbtitre);
        
        lbtitre2 = new JLabel("Liste des produits déjà périmés");
        lbtitre2.setBounds(40, 360, 700, 30);
        lbtitre2.setFont(new Font("Arial", Font.BOLD, 18));
        pn.add(lbtitre2); 
        
        lbchx = new JLabel("Indiquer une date");
        lbchx.setBounds(110, 70, 200, 30);
        lbchx.setFont(new Font("Arial", Font.BOLD, 16));
        pn.add(lbchx);
        
        tfdatexp = new JTextField(" aaaa-mm-jj");
        tfdatexp.setBounds(250, 70, 150, 25);
        pn.add(tfdatexp);
        
        benrg = new JButton("ENREGISTRER");
        benrg.setBounds(560, 70, 130, 25);
        
        benrg.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e)
           {
               // The recording frame is built anew, so its table reflects the current stock.
               dispose();
               Enregistrement enrg = new Enregistrement();
               enrg.setVisible(true);
           } 
        });
        pn.add(benrg);
        
        bval = new JButton("Chercher");
        bval.setBounds(400, 70, 100, 25);
        bval.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e)
           {
               String dateExp = tfdatexp.getText();
               // A new model for each search, so rows of an earlier search never carry over.
               DefaultTableModel df = new DefaultTableModel();
               
               // Every search builds a new table and scroll pane in place of the earlier one.
               if(scrl1 != null)
               {
                   pn.remove(scrl1);
               }
               // The upper table does not exist until the first search, because the constructor
               // never calls init.
               init();
               df.addColumn("Code produit ");
               df.addColumn("Quantité");
               df.addColumn("Date expiration");
            
               tb1.setModel(df);
        
               pn.add(scrl1);
               // The pane is added after the frame is already showing, so layout and painting must
               // be redone for it to appear.
               pn.revalidate();
               pn.repaint();
               // DATEDIFF gives datexp minus the given date in days, so <=0 keeps rows expiring on
               // or before it. A row three days earlier gives -3 and is listed; one a day later
               // gives 1 and is not.
               String qq = "select * from produit where datediff(datexp,?)<=0";
               cn = new Connectage();
               
               try
               {
                   PreparedStatement ps = cn.laconnexion().prepareStatement(qq);
                   // The typed text must be a date aaaa-mm-jj: the database would read anything else,
                   // such as the default " aaaa-mm-jj", as no date and list nothing.
                   ps.setString(1, LocalDate.parse(dateExp.trim()).toString());
                   st = ps;
                   rst = ps.executeQuery();
                   
                   while(rst.next())
                   {
                       // Rows added after the pane is on screen still appear, because the table
                       // listens to its model.
                       df.addRow(new Object[]{rst.getString("codeprod"), rst.getString("nbre"), rst.getString("datexp")});
                   }
               }
               catch(SQLException | DateTimeParseException ex)
               {
                   // A bad date or a SQL error leaves the new upper table empty under its headers.
                   JOptionPane.showMessageDialog(null, "Impossible de faire la recherche!", null, JOptionPane.ERROR_MESSAGE);
               }
           } 
        });
        pn.add(bval);
        
        DefaultTableModel df2 = new DefaultTableModel();
        
        init2();
        df2.addColumn("Code produit ");
        df2.addColumn("Quantité");
        df2.addColumn("Date expiration");
            
        tb2.setModel(df2);
        
        pn.add(scrl2);
        // now() is evaluated by the database, so "expired" follows the database's current day.
        // This list is loaded once and does not change with searches.
        String qq2 = "select * from produit where datediff(datexp,now())<=0";
        cn = new Connectage();
        
        try
        {
            st = cn.laconnexion().createStatement();
            rst = st.executeQuery(qq2);
            
            while(rst.next())
            {
                df2.addRow(new Object[]{rst.getString("codeprod"), rst.getString("nbre"), rst.getString("datexp")});
            }
        }
        catch(SQLException ex)
        {
            JOptionPane.showMessageDialog(null, "Impossible d'afficher les produits périmés!", null, JOptionPane.ERROR_MESSAGE);
        }
    }
    private void init()
    {
        tb1 = new JTable();
        scrl1 = new JScrollPane();
        scrl1.setViewportView(tb1);
        scrl1.setBounds(20, 100, 740, 250);
    }
    /**
     * Places the lower table below the second title. Unlike init, it runs only once, from the
     * constructor.
     */
    private void init2()
    {
        tb2 = new JTable();
        scrl2 = new JScrollPane();
        scrl2.setViewportView(tb2);
        scrl2.setBounds(20, 400, 740, 150);
    }
    /**
     * Entry point that opens the check frame directly, without the recording frame.
     */
    public static void main(String []args)
    {
        Verif vr = new Verif();
        vr.setVisible(true);
    }
}
