/*
 * Works out the mail server host, port and JavaMail settings for an address, either for sending
 * (smtp) or reading (imap), and maps the app's five fixed folder names to each provider's server
 * folder names. The constructor picks HOST and PORT from substrings of the username. initProper
 * turns them into Properties, and getSession pairs those with an authenticator, so both depend on
 * the constructor or setters having set the fields. Other helpers load saved MailBean JSON from
 * preferences, wrap a file as a MIME attachment part, and list server folders while skipping the
 * standard ones.
 */
package com.priberel.teacher.ui.mail;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.teacher.ui.renxin.RenXinFolderElement;
import com.priberel.teacher.util.ShareUtil;
import com.priberel.teacher.util.Utility;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

public class EmailServiceEnity {

    private String USERNAME;// 邮箱
    private String PASSWORD;// 密码
    private String HOST; // 服务器地址
    private String PORT; // 端口
    private String mailProtocol;// 邮箱协议

    /**
     * A comma-separated list of the domains the constructor branches on; nothing in this class
     * reads it.
     */
    public static String allowMail = "139.com,qq.com,outlook.com,gmail.com,sina.com,sina.cn,126.com,163.com,yeah.net";


    // 构造器
    public EmailServiceEnity(String username, String password, String mailProtocol) {
        USERNAME = username;
        PASSWORD = password;
        this.mailProtocol = mailProtocol;
        // 不同的邮箱和协议使用不同的host地址、端口号
        if (username.contains("qq.com")) {
            if (mailProtocol.equals("smtp")) {
                HOST = "smtp.qq.com";
                PORT = "465";
            } else {
                HOST = "imap.qq.com";
                PORT = "993";
            }
        } else if (username.contains("139.com")) {
            if (mailProtocol.equals("smtp")) {
                HOST = "smtp.139.com";
                PORT = "465";
            } else {
                HOST = "imap.139.com";
                PORT = "993";
            }
        } else if (username.contains("outlook.com")) {
            if (mailProtocol.equals("smtp")) {
                HOST = "smtp-mail.outlook.com";
                PORT = "587";
            } else {
                HOST = "imap-mail.outlook.com";
                PORT = "993";
            }
        } else if (username.contains("gmail.com")) {
            if (mailProtocol.equals("smtp")) {
                HOST = "smtp.gmail.com";
                PORT = "465";
            } else {
                HOST = "imap.gmail.com";
                PORT = "993";
            }
        } else if (username.contains("sina")) {
            if (mailProtocol.equals("smtp")) {
                if (username.contains("sina.cn")) {
                    HOST = "smtp.sina.cn";
                } else if (username.contains("sina.com")) {
                    HOST = "smtp.sina.com";
                }
                PORT = "465";
            } else {
                if (username.contains("sina.cn")) {
                    HOST = "imap.sina.cn";
                } else if (username.contains("sina.com")) {
                    HOST = "imap.sina.com";
                }
                PORT = "993";
            }
        } else if (username.contains("126.com") || username.contains("163.com") || username.contains("yeah.net")) {
            if (mailProtocol.equals("smtp")) {
                if (username.contains("126.com"))
                    HOST = "smtp.126.com";
                else if (username.contains("163.com"))
                    HOST = "smtp.163.com";
                else if (username.contains("yeah.net"))
                    HOST = "smtp.yeah.net";

                PORT = "465";
            } else {
                if (username.contains("126.com")) {
                    HOST = "imap.126.com";
                } else if (username.contains("163.com")) {
                    HOST = "imap.163.com";
                } else if (username.contains("yeah.net"))
                    HOST = "imap.yeah.net";

                PORT = "993";
            }
        } else {
            if (mailProtocol.equals("smtp")) {
                HOST = "smtp.263.net";
                PORT = "465";
            } else {
                HOST = "imap.263.net";
                PORT = "993";
            }
        }
    }

    // 属性初始化
    public Properties initProper() {
        Properties props = new Properties();
        if (mailProtocol.equals("smtp")) {
            props.put("mail.smtp.host", HOST);
            props.put("mail.smtp.auth", "true");
            // STARTTLS is enabled for every sending host except the 126.com, 163.com and yeah.net
            // group.
            if (!USERNAME.contains("126.com") && !USERNAME.contains("163.com") && !USERNAME.contains("yeah.net"))
                props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.port", PORT);

            // Only the outlook.com host uses port 587. It gets a plain socket, upgraded by
            // STARTTLS, with SSL trust set for that host. Every other sending host gets an SSL
            // socket factory on its port, with fallback off, so a failed SSL connect is not
            // retried over a plain socket.
            if (HOST.contains("outlook.com")) {
                props.setProperty("mail.smtp.ssl.trust", HOST);
            } else {
                props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                props.setProperty("mail.smtp.socketFactory.port", PORT);
                props.setProperty("mail.smtp.socketFactory.fallback", "false");
            }
        } else {
            props.setProperty("mail.store.protocol", "imap");
            props.setProperty("mail.imap.host", HOST);
            props.setProperty("mail.imap.auth.login.disable", "true");
            props.setProperty("mail.imap.port", PORT);
            props.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.setProperty("mail.imap.socketFactory.port", PORT);
        }

        return props;
    }

    // 创建会话
    public Session getSession() {
        // Each call builds new Properties and a new authenticator, and getInstance returns a new
        // session. Values changed through the setters therefore apply on the next call.
        MyAuthenticator auth = new MyAuthenticator(USERNAME, PASSWORD);
        Properties props = initProper();
        Session session = Session.getInstance(props, auth);
        // 调试输出会包含登录凭据，不开启
        session.setDebug(false);
        return session;
    }

    // 获取指定文件夹名称
    public String getMailFolderName(String name) {
        // Translates a display name from getBaseFolders into the server's folder name. For
        // example, "已发送" for an address containing "qq.com" gives "Sent Messages". Unknown display
        // names, and addresses that match no domain branch, give "".
        String folderName = "";
        if (name.equals("收件箱")) {
            folderName = "INBOX";
        } else if (name.equals("已发送")) {
            if (USERNAME.contains("qq.com"))
                folderName = "Sent Messages";
            else if (USERNAME.contains("139.com"))
                folderName = "已发送";
            else if (USERNAME.contains("outlook.com"))
                folderName = "Sent";
            else if (USERNAME.contains("gmail.com"))
                folderName = "[Gmail]/已发邮件";
            else if (USERNAME.contains("sina"))
                folderName = "已发送";
            else if (USERNAME.contains("126.com") || USERNAME.contains("163.com") || USERNAME.contains("yeah.net"))
                folderName = "已发送";

        } else if (name.equals("已删除")) {
            if (USERNAME.contains("qq.com"))
                folderName = "Deleted Messages";
            else if (USERNAME.contains("139.com"))
                folderName = "已删除";
            else if (USERNAME.contains("outlook.com"))
                folderName = "Deleted";
            else if (USERNAME.contains("gmail.com"))
                folderName = "[Gmail]/已删除邮件";
            else if (USERNAME.contains("sina"))
                folderName = "已删除";
            else if (USERNAME.contains("126.com") || USERNAME.contains("163.com") || USERNAME.contains("yeah.net"))
                folderName = "已删除";
        } else if (name.equals("草稿箱")) {
            if (USERNAME.contains("qq.com"))
                folderName = "Drafts";
            else if (USERNAME.contains("139.com"))
                folderName = "草稿箱";
            else if (USERNAME.contains("outlook.com"))
                folderName = "Drafts";
            else if (USERNAME.contains("gmail.com"))
                folderName = "[Gmail]/草稿";
            else if (USERNAME.contains("sina"))
                folderName = "草稿夹";
            else if (USERNAME.contains("126.com") || USERNAME.contains("163.com") || USERNAME.contains("yeah.net"))
                folderName = "草稿箱";
        } else if (name.equals("垃圾箱")) {
            if (USERNAME.contains("qq.com"))
                folderName = "Junk";
            else if (USERNAME.contains("139.com"))
                folderName = "垃圾邮件";
            else if (USERNAME.contains("outlook.com"))
                folderName = "Junk";
            else if (USERNAME.contains("gmail.com"))
                folderName = "[Gmail]/垃圾邮件";
            else if (USERNAME.contains("sina"))
                folderName = "垃圾邮件";
            else if (USERNAME.contains("126.com") || USERNAME.contains("163.com") || USERNAME.contains("yeah.net"))
                folderName = "垃圾邮件";
        }

        return folderName;
    }

    /**
     * A static form of the "已删除" case of getMailFolderName that needs no instance; an address
     * matching no branch gives "".
     */
    public static String getName(String account) {
        String name = "";
        if (account.contains("qq.com"))
            name = "Deleted Messages";
        else if (account.contains("139.com"))
            name = "已删除";
        else if (account.contains("outlook.com"))
            name = "Deleted";
        else if (account.contains("gmail.com"))
            name = "[Gmail]/已删除邮件";
        else if (account.contains("sina"))
            name = "已删除";
        else if (account.contains("126.com") || account.contains("163.com") || account.contains("yeah.net"))
            name = "已删除";

        return name;
    }

    // 读取保存的邮件信息
    public MailBean getMailInfo(Context context, String mId) {
        // mId is used directly as the preferences key. Returns null when nothing, or an empty
        // string, is stored under it.
        MailBean bean = null;
        String json = ShareUtil.getString(context, mId);
        if (!TextUtils.isEmpty(json)) {
            Gson gson = Utility.CreateGson();
            bean = gson.fromJson(json, MailBean.class);
        }
        return bean;
    }

    // 创建自定义邮件体
    public BodyPart createBp(String filePath) {
        // FileDataSource does not check the path here. Encoding or messaging errors are only
        // printed, and the part is still returned, possibly without content or a file name.
        // encodeText MIME-encodes non-ASCII file names for the header.
        BodyPart bp = new MimeBodyPart();
        // 传递路径给DataSource
        FileDataSource fds = new FileDataSource(filePath);
        try {
            DataHandler dh = new DataHandler(fds);
            bp.setDataHandler(dh);
            // 设置附件名称
            bp.setFileName(MimeUtility.encodeText(fds.getName()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MessagingException e) {
            e.printStackTrace();
        }

        return bp;
    }

    // 获取底层文件夹
    public List<RenXinFolderElement> getBaseFolders() {

        // Each entry starts with a count of 0, and its name is one that getMailFolderName
        // recognizes.
        List<RenXinFolderElement> elements = new ArrayList<>();
        elements.add(new RenXinFolderElement("收件箱", 0));
        elements.add(new RenXinFolderElement("已发送", 0));
        elements.add(new RenXinFolderElement("已删除", 0));
        elements.add(new RenXinFolderElement("草稿箱", 0));
        elements.add(new RenXinFolderElement("垃圾箱", 0));
        return elements;

    }

    // 获取基础文件夹以外的文件夹，基础文件夹需要跳过
    public List<RenXinFolderElement> getFolders(Folder[] folders) throws MessagingException {

        // For the sina, 126, 163 and yeah group, and for the gmail.com and outlook.com addresses,
        // top-level folders matching standard names are skipped. Other addresses add no top-level
        // folders at all. The children of every top-level folder are then listed, even when the
        // parent was skipped, and kept unless they match a Chinese or English standard name.
        // list() queries the server and may throw MessagingException to the caller.
        List<RenXinFolderElement> elements = new ArrayList<>();
        for (int i = 0; i < folders.length; i++) {
            System.out.println("文件夹----->" + folders[i].getFullName());
            if (USERNAME.contains("sina") || USERNAME.contains("126.com") || USERNAME.contains("163.com") || USERNAME.contains("yeah.net")) {
                String name = folders[i].getFullName();
                if (name.contains("INBOX") || name.contains("草稿") || name.contains("已发送") || name.contains("已删除") || name.contains("垃圾邮件"))
                    continue;
                elements.add(new RenXinFolderElement(name, 0));
            } else if (USERNAME.contains("gmail.com")) {
                String name = folders[i].getFullName();
                // Keeps only names that contain neither "INBOX" nor "Gmail", so the whole
                // "[Gmail]/" tree is left out at this level.
                if (!name.contains("INBOX") && !name.contains("Gmail"))
                    elements.add(new RenXinFolderElement(name, 0));
            } else if (USERNAME.contains("outlook.com")) {
                String name = folders[i].getFullName();
                if (name.toUpperCase().contains("INBOX") || name.contains("Drafts") || name.contains("Sent") || name.contains("Junk") || name.contains("Deleted"))
                    continue;
                elements.add(new RenXinFolderElement(name, 0));
            }

            Folder[] chiFolders = folders[i].list();
            for (int j = 0; j < chiFolders.length; j++) {
                String name = chiFolders[j].getFullName();
                System.out.println("子文件夹----->" + name);
                if (!name.contains("删除") && !name.contains("垃圾") && !name.contains("草稿") && !name.contains("已发") &&
                        !name.contains("Junk") && !name.contains("Deleted") && !name.contains("Drafts") && !name.contains("Sent") && !name.toUpperCase().contains("INBOX")) {
                    elements.add(new RenXinFolderElement(name, 0));
                }
            }
        }

        return elements;
    }

    /**
     * The setters only assign fields and never recompute HOST or PORT from a new username; the
     * next initProper or getSession uses whatever values are set.
     */
    public String getUSERNAME() {
        return USERNAME;
    }

    public void setUSERNAME(String USERNAME) {
        this.USERNAME = USERNAME;
    }

    public String getPASSWORD() {
        return PASSWORD;
    }

    public void setPASSWORD(String PASSWORD) {
        this.PASSWORD = PASSWORD;
    }

    public String getHOST() {
        return HOST;
    }

    public void setHOST(String HOST) {
        this.HOST = HOST;
    }

    public String getPORT() {
        return PORT;
    }

    public void setPORT(String PORT) {
        this.PORT = PORT;
    }

    public String getMailProtocol() {
        return mailProtocol;
    }

    public void setMailProtocol(String mailProtocol) {
        this.mailProtocol = mailProtocol;
    }
}
