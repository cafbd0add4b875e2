package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.net.ftp.FTP;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** Stand-in for the crash-report FTP server: Apache FtpServer on port 21, user FTP_USER / FTP_PASSWORD. */
public final class CrashServer {
    private static FtpServer m_kServer;
    private static File m_kHome;

    private CrashServer() {
    }

    /** Starts the server once, its home in a temp folder; returns the home. */
    public static synchronized File start() throws Exception {
        if (m_kServer == null) {
            File home = Files.createTempDirectory("crashserver").toFile();
            BaseUser user = new BaseUser();
            user.setName("FTP_USER");
            user.setPassword("FTP_PASSWORD");
            user.setHomeDirectory(home.getAbsolutePath());
            user.setAuthorities(Collections.singletonList(new WritePermission()));
            FtpServerFactory factory = new FtpServerFactory();
            factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
            factory.getUserManager().save(user);
            ListenerFactory listener = new ListenerFactory();
            listener.setPort(FTP.DEFAULT_PORT);
            factory.addListener("default", listener.createListener());
            FtpServer server = factory.createServer();
            server.start();
            m_kServer = server;
            m_kHome = home;
        }
        return m_kHome;
    }
}
