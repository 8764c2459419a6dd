package dorsanix;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a connection to the MariaDB database that holds the produit table. The settings are the
 * system properties dorsanix.url, dorsanix.user and dorsanix.password, read at each call.
 */
public class Connectage
{
    public Connection laconnexion() throws SQLException
    {
        // Defaults apply when a property is unset. The properties are read on every call, so a new
        // dorsanix.url takes effect at the next connection.
        String url = System.getProperty("dorsanix.url", "jdbc:mariadb://localhost:3306/stock");
        String utilisateur = System.getProperty("dorsanix.user", "stock");
        String motdepasse = System.getProperty("dorsanix.password", "stock");
        return DriverManager.getConnection(url, utilisateur, motdepasse);
    }
}
