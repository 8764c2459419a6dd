/*
 * Drives the stock windows end to end. Each test resets the produit table through lots, opens a
 * window, fills fields and clicks buttons, answers the modal dialogs that appear, then compares
 * the window's list and the table's rows, both written as code/date/quantité strings. All Swing
 * access goes through surEdt, which runs work on the event dispatch thread and rethrows its
 * exception on the test thread, while attendre repeats such lookups until something shows. The
 * tests share one database and the process's set of windows, so fermer restores the URL and
 * disposes every window after each test.
 */
package dorsanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the two windows, run through the windows themselves against the tests' own MariaDB
 * database (Surefire's dorsanix.url); they need a display, given by xvfb-run.
 */
public class FenetresTest
{
    /**
     * Read once when the class loads, before any test changes it, so fermer can put it back after
     * the test that points the property at port 1.
     */
    static final String URL = System.getProperty("dorsanix.url");

    @AfterEach
    void fermer() throws Exception
    {
        // Restored before anything else, so later tests' lots and base calls do not connect to the
        // port 1 URL.
        System.setProperty("dorsanix.url", URL);
        // Window.getWindows also returns windows that were disposed earlier, which is why fenetre
        // and repondre check isShowing; disposing everything here keeps windows and dialogs left
        // by one test from being found by the next.
        surEdt(() ->
        {
            for(Window w : Window.getWindows())
            {
                w.dispose();
            }
            return null;
        });
    }

    @Test
    void enregistrementListeLesLotsDuPlusRecentAuPlusAncien() throws Exception
    {
        // The expected order sorts by expiry date, latest first (2031-06-30, 2030-01-01, then
        // 2029-12-31), and matches neither code order nor insertion order.
        lots("A/2030-01-01/5", "B/2031-06-30/7", "C/2029-12-31/2");
        Enregistrement eg = surEdt(() -> montrer(new Enregistrement()));
        assertEquals(List.of("B/2031-06-30/7", "A/2030-01-01/5", "C/2029-12-31/2"), liste(eg.tb1));
    }

    @Test
    void depotAjouteUnLotEtRefuseUneQuantiteVide() throws Exception
    {
        lots();
        Enregistrement eg = surEdt(() -> montrer(new Enregistrement()));
        saisir(eg, "P1", "2030-05-01", "12");
        clic(eg, "DEPOT");
        assertEquals("DEPOT EFFECTUE!", repondre(JOptionPane.OK_OPTION));
        // After the dialog is answered, the test waits for an Enregistrement window other than eg
        // and uses that one from then on.
        eg = fenetre(Enregistrement.class, eg);
        assertEquals(List.of("P1/2030-05-01/12"), liste(eg.tb1));
        assertEquals(List.of("P1/2030-05-01/12"), base());

        // The empty quantity must be refused, and the table still holding only P1 shows that
        // nothing was inserted.
        saisir(eg, "P2", "2030-05-01", "");
        clic(eg, "DEPOT");
        assertEquals("IMPOSSIBLE DE FAIRE LE DEPOT!", repondre(JOptionPane.OK_OPTION));
        fenetre(Enregistrement.class, eg);
        assertEquals(List.of("P1/2030-05-01/12"), base());
    }

    @Test
    void ajoutAugmenteLeSeulLotDeCeCodeEtDeCetteDate() throws Exception
    {
        // Each other lot shares either the code or the date with the target, so only A/2030-01-01
        // going from 5 to 8 shows that AJOUT matches on both.
        lots("A/2030-01-01/5", "A/2031-01-01/5", "B/2030-01-01/5");
        Enregistrement eg = surEdt(() -> montrer(new Enregistrement()));
        saisir(eg, "A", "2030-01-01", "3");
        clic(eg, "AJOUT");
        assertEquals("Insertion réussie!", repondre(JOptionPane.OK_OPTION));
        fenetre(Enregistrement.class, eg);
        assertEquals(List.of("A/2030-01-01/8", "A/2031-01-01/5", "B/2030-01-01/5"), base());
    }

    @Test
    void retraitDiminueLeLot() throws Exception
    {
        lots("A/2030-01-01/5", "B/2030-01-01/5");
        Enregistrement eg = surEdt(() -> montrer(new Enregistrement()));
        // Taking 2 from 5 leaves 3, and B has the same date but must stay at 5.
        saisir(eg, "A", "2030-01-01", "2");
        clic(eg, "RETRAIT");
        assertEquals("retrait éffectué!", repondre(JOptionPane.OK_OPTION));
        fenetre(Enregistrement.class, eg);
        assertEquals(List.of("A/2030-01-01/3", "B/2030-01-01/5"), base());
    }

    @Test
    void suppressionSupprimeSurOkEtRienSurAnnuler() throws Exception
    {
        lots("A/2030-01-01/5", "A/2031-01-01/5");
        Enregistrement eg = surEdt(() -> montrer(new Enregistrement()));
        saisir(eg, "A", "2030-01-01", "");
        clic(eg, "SUPPRESSION");
        // Cancel must leave both rows. The second round answers OK and then acknowledges the
        // success message, so two dialogs come in turn.
        assertEquals("Voulez-vous supprimer?", repondre(JOptionPane.CANCEL_OPTION));
        eg = fenetre(Enregistrement.class, eg);
        assertEquals(List.of("A/2030-01-01/5", "A/2031-01-01/5"), base());

        saisir(eg, "A", "2030-01-01", "");
        clic(eg, "SUPPRESSION");
        assertEquals("Voulez-vous supprimer?", repondre(JOptionPane.OK_OPTION));
        assertEquals("Suppréssion éffectuée!", repondre(JOptionPane.OK_OPTION));
        eg = fenetre(Enregistrement.class, eg);
        assertEquals(List.of("A/2031-01-01/5"), liste(eg.tb1));
        assertEquals(List.of("A/2031-01-01/5"), base());
    }

    @Test
    void verifierEtEnregistrerPassentDUneFenetreALAutre() throws Exception
    {
        lots();
        Enregistrement eg = surEdt(() -> montrer(new Enregistrement()));
        // isDisplayable turns false only once a window has been disposed, not when it is merely
        // hidden.
        clic(eg, "VERIFIER");
        Verif vf = fenetre(Verif.class, null);
        assertFalse(eg.isDisplayable());
        clic(vf, "ENREGISTRER");
        fenetre(Enregistrement.class, eg);
        assertFalse(vf.isDisplayable());
    }

    @Test
    void verifListeLesLotsPerimesAujourdhui() throws Exception
    {
        LocalDate auj = LocalDate.now();
        // Yesterday and today must be listed and tomorrow must not; the rows are compared as a set
        // because the test fixes no order.
        lots("A/" + auj.minusDays(1) + "/1", "B/" + auj + "/2", "C/" + auj.plusDays(1) + "/3");
        Verif vf = surEdt(() -> montrer(new Verif()));
        assertEquals(Set.of("A/" + auj.minusDays(1) + "/1", "B/" + auj + "/2"), Set.copyOf(liste(vf.tb2)));
    }

    @Test
    void chercherListeLesLotsPerimesALaDateIndiqueeIncluse() throws Exception
    {
        LocalDate d = LocalDate.now().plusDays(30);
        lots("A/" + d.minusDays(1) + "/1", "B/" + d + "/2", "C/" + d.plusDays(1) + "/3");
        Verif vf = surEdt(() -> montrer(new Verif()));
        // Searching at d+1 returns all three lots, while searching at d returns only the two that
        // expire up to d inclusive.
        assertEquals(3, chercher(vf, d.plusDays(1)).size());
        assertEquals(Set.of("A/" + d.minusDays(1) + "/1", "B/" + d + "/2"), chercher(vf, d));
        Container pn = (Container) vf.getContentPane().getComponent(0);
        // The panel still holds exactly two scroll panes after two searches, so repeated searches
        // do not keep adding lists.
        assertEquals(2L, surEdt(() -> Stream.of(pn.getComponents()).filter(c -> c instanceof JScrollPane).count()));

        surEdt(() ->
        {
            // Text that is not a date must end in an error dialog.
            vf.tfdatexp.setText(" aaaa-mm-jj");
            return null;
        });
        clic(vf, "Chercher");
        assertEquals("Impossible de faire la recherche!", repondre(JOptionPane.OK_OPTION));
    }

    @Test
    void sansBaseLesFenetresSOuvrentVidesEtLesBoutonsLeDisent() throws Exception
    {
        // Every database access in both windows is expected to fail at this URL, and fermer
        // restores it afterwards.
        System.setProperty("dorsanix.url", "jdbc:mariadb://localhost:1/stock_test");
        // Opened with invokeLater, not surEdt, because the modal error dialog shown while the
        // window opens would block invokeAndWait before repondre could answer it.
        SwingUtilities.invokeLater(() -> montrer(new Verif()));
        assertEquals("Impossible d'afficher les produits périmés!", repondre(JOptionPane.OK_OPTION));
        assertEquals(List.of(), liste(fenetre(Verif.class, null).tb2));
        SwingUtilities.invokeLater(() -> montrer(new Enregistrement()));
        assertEquals("Impossible d'afficher les produits!", repondre(JOptionPane.OK_OPTION));
        Enregistrement eg = fenetre(Enregistrement.class, null);
        assertEquals(List.of(), liste(eg.tb1));
        saisir(eg, "P1", "2030-05-01", "12");
        clic(eg, "DEPOT");
        // A failed deposit brings two dialogs in turn, the deposit error and then the failure to
        // reload the list.
        assertEquals("IMPOSSIBLE DE FAIRE LE DEPOT!", repondre(JOptionPane.OK_OPTION));
        assertEquals("Impossible d'afficher les produits!", repondre(JOptionPane.OK_OPTION));
    }

    /** Empties produit, then inserts each lot given as code/date/quantité. */
    static void lots(String... lignes) throws Exception
    {
        try(Connection cx = new Connectage().laconnexion())
        {
            // Clearing first makes each test start with exactly the lots it names; calling lots()
            // with no arguments leaves the table empty.
            cx.createStatement().executeUpdate("delete from produit");
            PreparedStatement ps = cx.prepareStatement("insert into produit(codeprod, datexp, nbre) values(?,?,?)");
            for(String ligne : lignes)
            {
                // Each entry is split on the slash, so a code must not contain one. The date is
                // bound as text.
                String[] v = ligne.split("/");
                ps.setString(1, v[0]);
                ps.setString(2, v[1]);
                ps.setInt(3, Integer.parseInt(v[2]));
                ps.executeUpdate();
            }
        }
    }

    /** The rows of produit as code/date/quantité, sorted. */
    static List<String> base() throws Exception
    {
        List<String> lignes = new ArrayList<>();
        try(Connection cx = new Connectage().laconnexion())
        {
            // Ordering by code and then by date gives a fixed order that List.of expectations can
            // match.
            ResultSet rs = cx.createStatement().executeQuery("select codeprod, datexp, nbre from produit order by codeprod, datexp");
            while(rs.next())
            {
                lignes.add(rs.getString(1) + "/" + rs.getString(2) + "/" + rs.getString(3));
            }
        }
        return lignes;
    }

    /** The rows of a window's list (Code produit, Quantité, Date expiration) as code/date/quantité. */
    static List<String> liste(JTable tb) throws Exception
    {
        return surEdt(() ->
        {
            List<String> lignes = new ArrayList<>();
            for(int i = 0; i < tb.getRowCount(); i++)
            {
                // Columns 0, 2 and 1 are taken in that order so the strings share the
                // code/date/quantité layout used by lots and base.
                lignes.add(tb.getValueAt(i, 0) + "/" + tb.getValueAt(i, 2) + "/" + tb.getValueAt(i, 1));
            }
            return lignes;
        });
    }

    /**
     * Sets the three input fields on the event thread; an empty string leaves that field blank.
     */
    static void saisir(Enregistrement eg, String code, String date, String qte) throws Exception
    {
        surEdt(() ->
        {
            eg.tfcode.setText(code);
            eg.tfdatexp.setText(date);
            eg.tfqte.setText(qte);
            return null;
        });
    }

    /** Searches with Chercher and returns the upper list that shows on top, as code/date/quantité. */
    static Set<String> chercher(Verif vf, LocalDate date) throws Exception
    {
        surEdt(() ->
        {
            vf.tfdatexp.setText(date.toString());
            return null;
        });
        clic(vf, "Chercher");
        Container pn = (Container) vf.getContentPane().getComponent(0);
        // getComponentAt returns the child with the lowest index that contains the point, which is
        // the one Swing paints on top. This is how the list at 30,150 is told apart from the other
        // scroll pane.
        JScrollPane dessus = surEdt(() -> (JScrollPane) pn.getComponentAt(30, 150));
        return Set.copyOf(liste((JTable) dessus.getViewport().getView()));
    }

    /** Clicks the window's button of that text from off the event thread, as its dialogs are modal. */
    static void clic(Window fenetre, String texte) throws Exception
    {
        // If no button matches, b is null and b::doClick throws a NullPointerException right here
        // on the test thread.
        AbstractButton b = surEdt(() -> trouver(fenetre, AbstractButton.class, c -> texte.equals(c.getText())));
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Waits for the showing dialog, answers it and returns its message. */
    static String repondre(int reponse) throws Exception
    {
        return attendre(() ->
        {
            for(Window w : Window.getWindows())
            {
                // Only showing dialogs are searched, so a dialog already answered is not found
                // again.
                JOptionPane op = w instanceof JDialog && w.isShowing() ? trouver(w, JOptionPane.class, c -> true) : null;
                if(op != null)
                {
                    // A dialog made by JOptionPane's static show methods closes when its value is
                    // set, and that show call returns this value as the user's choice.
                    op.setValue(reponse);
                    return String.valueOf(op.getMessage());
                }
            }
            return null;
        });
    }

    /** Waits for a showing window of that class other than the one given. */
    static <T extends Window> T fenetre(Class<T> classe, Window ancienne) throws Exception
    {
        return attendre(() ->
        {
            for(Window w : Window.getWindows())
            {
                // Skipping the old window lets a caller wait for the replacement even if the old
                // instance is still showing.
                if(classe.isInstance(w) && w.isShowing() && w != ancienne)
                {
                    return classe.cast(w);
                }
            }
            return null;
        });
    }

    static <T extends Window> T montrer(T fenetre)
    {
        // Returning the window lets a caller create, show and keep it inside one surEdt lambda.
        fenetre.setVisible(true);
        return fenetre;
    }

    /**
     * Depth-first search in component order that tests a component before its children and returns
     * the first match, or null if none.
     */
    static <T extends Component> T trouver(Container parent, Class<T> classe, Predicate<T> test)
    {
        for(Component c : parent.getComponents())
        {
            if(classe.isInstance(c) && test.test(classe.cast(c)))
            {
                return classe.cast(c);
            }
            T t = c instanceof Container ? trouver((Container) c, classe, test) : null;
            if(t != null)
            {
                return t;
            }
        }
        return null;
    }

    static <T> T attendre(Callable<T> recherche) throws Exception
    {
        // 200 tries with 50 ms pauses give the 10 seconds named in the failure message. The event
        // thread is free between tries to open the window or dialog being looked for.
        for(int i = 0; i < 200; i++)
        {
            T t = surEdt(recherche);
            if(t != null)
            {
                return t;
            }
            Thread.sleep(50);
        }
        // fail always throws; its generic return type only satisfies the method's return.
        return fail("rien ne s'est montré en 10 secondes");
    }

    /**
     * Runs the work on the event thread and waits for it to finish. An Exception thrown by the
     * work is caught there and rethrown below, so the test fails on its own thread instead of the
     * error staying on the event thread.
     */
    static <T> T surEdt(Callable<T> travail) throws Exception
    {
        AtomicReference<T> resultat = new AtomicReference<>();
        AtomicReference<Exception> erreur = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                resultat.set(travail.call());
            }
            catch(Exception ex)
            {
                erreur.set(ex);
            }
        });
        if(erreur.get() != null)
        {
            throw erreur.get();
        }
        return resultat.get();
    }
}
