/*
 * Turns javax.mail messages into display strings, keeps each user's mail settings as JSON in
 * shared storage, caches inline images, lists attachments and writes attachment streams to disk
 * while broadcasting progress. Parsing keeps its state in static fields: getMailContent clears and
 * refills mailContent, mailHtml and isHtml through the recursive compileMailContent, so
 * getHtmlContent and isHtml only describe the message from the last getMailContent call, and every
 * caller shares the same buffers. getAttachs likewise clears and refills the one static attachs
 * list and returns that same list, so a later call changes a list a caller already holds. Each
 * Attachment carries its part's input stream, which save or saveFile then reads once.
 */
package com.priberel.teacher.ui.mail;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.ShareUtil;
import com.priberel.teacher.util.Utility;
import com.sun.mail.util.BASE64DecoderStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

/**
 * 邮件处理工具类
 *
 */
public class MailUtil {

    /**
     * 纯文本格式的邮件内容
     */
    private static StringBuffer mailContent = new StringBuffer();
    /**
     * HTML格式的邮件内容
     */
    private static StringBuffer mailHtml = new StringBuffer();

    /**
     * Set true as soon as any text/html leaf is met during the last parse; getMailContent resets
     * it to false first.
     */
    private static boolean isHtml = false;

    /**
     * 附件列表
     * **/
    private static ArrayList<Attachment> attachs = new ArrayList<>();


    /**
     * 读取数据
     */
    public static MailBean getData(Context context, String userName) {
        MailBean userInfo = null;
        // The key is the user name itself, so saveData, getData and removeData must be given the
        // same name; with nothing stored under it, the method returns null.
        String jsonStr = ShareUtil.getString(context, userName);
        if (!TextUtils.isEmpty(jsonStr)) {
            Gson gson = Utility.CreateGson();
            userInfo = gson.fromJson(jsonStr, MailBean.class);
        }
        return userInfo;
    }
    /**存储数据*/
    public static void saveData(Context context, String userName,String host,String password){
        // Overwrites whatever was stored earlier under the same user name.
        MailBean mailBean=new MailBean(host,password);
        String jsonStr = Utility.CreateGson().toJson(mailBean);
        ShareUtil.putString(context, userName, jsonStr);
    }
    /**删除数据*/
    public static void removeData(Context context, String userName){
        try {
            // Any exception from the removal is logged and swallowed, so callers never see a
            // failure.
            ShareUtil.remove(context, userName);
        }catch (Exception e){
            Utility.DebugMsg("delete");
            e.printStackTrace();
        }
    }


    /**
     * 获得收件人、抄送者或密送者的地址和姓名
     * @param msg
     * @param type
     */
    public static String getMailAddress(Message msg, String type){
        // Entries are joined as name<email> separated by commas; with no matching recipients the
        // result stays "".
        String mailaddr = "";
        String name="";
        try {
            String addtype = type;
            InternetAddress[] address = null;
            // The match is exact and case-sensitive; any other type prints a message and leaves
            // address null, so "" is returned.
            if (addtype.equals("TO") || addtype.equals("CC")
                    ||addtype.equals("BCC")) {
                if(addtype.equals("TO")){
                    address= (InternetAddress[])msg
                            .getRecipients(Message.RecipientType.TO);   //收件人
                }else if(addtype.equals("CC")){
                    address= (InternetAddress[])msg.getRecipients(
                            Message.RecipientType.CC);  //抄送者
                }else if(addtype.equals("BCC")){
                    address= (InternetAddress[])msg.getRecipients(
                            Message.RecipientType.BCC); //密送者
                }
            } else {
                System.out.println("error type!");
            }

            // getRecipients yields null when the message has no header of that kind, which also
            // gives "".
            if(address != null) {
                for (int i = 0; i < address.length; i++) {
                    String email = address[i].getAddress();
                    if (!TextUtils.isEmpty(email)) {
                        try {
                            // If decoding fails, the raw address is kept.
                            email = MimeUtility.decodeText(email);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        email = "";
                    }
                    name = address[i].getPersonal();
                    if (!TextUtils.isEmpty(name)) {
                        try {
                            name = MimeUtility.decodeText(name);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }else {
                        // A recipient without a display name shows its address as the name, e.g.
                        // Ann with a@x plus a bare b@y gives "Ann<a@x>,b@y<b@y>".
                        name=email;
                    }
                    if(!mailaddr.equals("")) {
                        mailaddr+=",";
                    }
                    if(!TextUtils.isEmpty(email)) {
                        mailaddr += name+"<"+email+">";     //姓名<邮箱地址>
                    }else {
                        mailaddr += name;
                    }

                }
            }
        } catch (MessagingException e1) {
            e1.printStackTrace();
        }
        return mailaddr;
    }

    /**
     * 解码主题
     * @param str
     * @return
     */
    public static String getSubject(String str){
        String value="";
        try {
            // Null or empty input, and any decoding exception below, both return "".
            if(TextUtils.isEmpty(str)){
                return value;
            }
            value = MimeUtility.decodeText(str);
            if (value != null) {
                return value;
            }
            return "";
        }catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 获得发件人姓名（带邮箱地址）
     * @param msg
     * @param isGetMail 是否显示邮箱地址
     * @return
     */
    public static String getFrom(Message msg, boolean isGetMail){
        String from="";
        InternetAddress[] address = new InternetAddress[0];
        try {
            // Only a MessagingException is caught here; a null result from getFrom returns ""
            // below.
            address = (InternetAddress[])msg.getFrom();
        } catch (MessagingException e) {
            e.printStackTrace();
        }

        if(address==null){
            return from;
        }
        // Only the first sender is used.
        String name = address[0].getPersonal();
        String email = address[0].getAddress();
        if(TextUtils.isEmpty(name)){
            if(TextUtils.isEmpty(email)){
                name="";
            }else {
                name=email;
            }
        }

        // With isGetMail true, a sender Bob with address b@x gives "Bob<b@x>"; with no personal
        // name it gives "b@x<b@x>"; with isGetMail false only the name or its fallback is
        // returned.
        if(isGetMail){  //显示邮箱地址
            if(!TextUtils.isEmpty(email)) {
                name+="<"+email+">";
            }
        }
        from=name;
        return from;
    }

    /**
     * 获得邮件发送日期
     * @param sentdate
     * @return
     */
    public static String getSentData(Date sentdate){
        // A null date gives this fixed text; otherwise a new formatter per call renders
        // year-month-day with 24-hour time.
        String dateStr="未知";
        if(sentdate!=null) {
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.CHINA);
            dateStr=sf.format(sentdate);
        }
        return dateStr;
    }

    /**
     * 获得邮件纯文本内容，解析失败时返回null
     * @param context
     * @param part 内容部分
     * @return
     */
    public static String getMailContent(Context context, Message part, Map<String, String> attachCache) {

        String content="";
        try {
            // The static buffers are cleared first so text from a previously parsed message does
            // not carry over.
            mailContent.setLength(0);
            mailHtml.setLength(0);
            isHtml=false;

            compileMailContent(context,part,attachCache);

            // Only the plain-text parts are returned; HTML parts are gathered separately and read
            // through getHtmlContent.
            content=mailContent.toString();

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns null, and the static buffers may then hold part of the message.
            return null;
        }

        return content;
    }

    public static String getHtmlContent(){
        return mailHtml.toString();
    }

    public static boolean isHtml(){
        return isHtml;
    }

    /**
     * 本方法是一个递归方法，主要是解析Message的各种类型（主要有复合型和单一型两种），然后根据不同情况把邮件内容保存在StringBuffer mailContent
     * 中。
     * 复合型：是最大的邮件主体，是由多个单一的邮件主体组合出来的，而这些组合体可能也有复合型有可能就是单一型。
     * 单一型：相当于树结构中的叶子节点。
     * @param part
     * @throws Exception
     */
    private static void compileMailContent(Context context,Part part, Map<String, String> attachCache) throws Exception{
        String contentType;
        //根据Part的MimeType返回内容的方式
        contentType = part.getContentType();
        //判断是否为纯文本类型，如果是就接收
        if (part.isMimeType("text/plain") || part.isMimeType("text/html")) {
            // Plain and HTML leaves go to separate buffers, so a message carrying both keeps both,
            // each appended in the order the parts appear.
            if(part.isMimeType("text/html")){
                isHtml=true;
                mailHtml.append(part.getContent());
            }else {
                mailContent.append(part.getContent());
            }
        } else if (part.isMimeType("multipart/*")) {
            //判断是否为Multipart类型，如果是复合类型重新获得Part，然后递归解析。
            //因为复合类型可能是单一类型，也可能是复合类型，所以还要判断。
            Multipart multipart = (Multipart) part.getContent();
            // Each body part is parsed in order, so text from several parts is concatenated into
            // the same buffer.
            int counts = multipart.getCount();
            for (int i = 0; i < counts; i++) {
                compileMailContent(context,multipart.getBodyPart(i),attachCache);
            }
        } else if (part.isMimeType("message/rfc822")) {
            //处理message/rfc822类型
            compileMailContent(context,(Part) part.getContent(),attachCache);
        } else {
            //图片等内嵌资源，按Content-ID缓存到本地
            if((contentType.contains("image/") || contentType.toLowerCase().indexOf("application") != -1)
                    && part.getHeader("Content-ID") != null){
                // Reached only for parts whose type contains "image/" or, ignoring case,
                // "application", and which carry a Content-ID; a null cache map skips saving
                // altogether.
                if(attachCache==null){
                    return;
                }
                String cid=part.getHeader("Content-ID")[0];
                cid=cid.replace("<", "");
                cid=cid.replace(">", "");
                String key="cid:"+cid;
                String mailDir= Utility.GetApplication(context).getCurrentUser(false).getCacheDir()+"mail/";
                String savePath= mailDir+cid+".jpg";
                File file=new File(savePath);
                // The canonical-path check stops a Content-ID containing parts such as "../" from
                // writing outside the mail directory.
                if(!isInsideDir(new File(mailDir), file)){
                    return;
                }
                // A file already on disk for this Content-ID is reused without rewriting, so the
                // cache persists across messages.
                if(!file.exists()){
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    DataOutputStream out=null;

                    try{
                        out = new DataOutputStream(new BufferedOutputStream(
                                new FileOutputStream(savePath)));
                        // The content is read as a base64 decoding stream and copied in 1024-byte
                        // chunks; any exception is logged and the loop ends.
                        BASE64DecoderStream bs = (BASE64DecoderStream) part.getContent();
                        byte[] buf = new byte[1024];
                        int l = 0;
                        while ((l = bs.read(buf)) != -1) {
                            out.write(buf, 0, l);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The mapping is recorded whether the file was just written or already existed.
                attachCache.put(key,savePath);
            }
        }

    }

    /**
     * 判断文件是否位于指定目录之内
     */
    private static boolean isInsideDir(File dir, File file) throws java.io.IOException {
        // Canonical paths resolve ".." and symbolic links before comparing.
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            // The trailing separator keeps a sibling such as ".../mail2/x" from passing as inside
            // ".../mail".
            dirPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * 判断此邮件是否需要回执，如果需要回执返回"true",否则返回"false"
     *
     * @return
     * @throws MessagingException
     */
    public boolean getReplySign(Message msg) throws MessagingException {
        // Only the presence of the Disposition-Notification-To header matters, not its value.
        boolean replySign = false;
        String needReply[] = msg
                .getHeader("Disposition-Notification-To");
        if (needReply != null) {
            replySign = true;
        }
        return replySign;
    }

    /**
     * 判断此邮件是否包含附件
     *
     * @param part
     * @return
     * @throws Exception
     */
    public static boolean isContainAttach(Part part) throws Exception {
        // Returns true at once for any direct part with attachment or inline disposition; for
        // nested multiparts attachFlag keeps the result of the last one checked.
        boolean attachFlag = false;
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart mpart = mp.getBodyPart(i);
                String disposition = mpart.getDisposition();
                if ((disposition != null)
                        && ((disposition.equals(Part.ATTACHMENT)) || (disposition
                        .equals(Part.INLINE))))
                    return true;
                else if (mpart.isMimeType("multipart/*")) {
                    attachFlag = isContainAttach((Part) mpart);
                }
            }
        } else if (part.isMimeType("message/rfc822")) {
            attachFlag = isContainAttach((Part) part.getContent());
        }
        return attachFlag;
    }

    /**
     * 获得并保存附件
     * @param part
     * @return
     */
    public static ArrayList<Attachment> getAttachs(Part part){
        // Clears the shared list and returns that same instance; exceptions are swallowed, so a
        // partly filled list can come back.
        attachs.clear();
        try {
            saveAttachMent(part);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attachs;

    }

    /**
     * 判断并保存附件
     *
     * @param part
     * @throws Exception
     */
    public static void saveAttachMent(Part part) throws Exception {
        String fileName = "";
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart mPart = mp.getBodyPart(i);
                String disposition = mPart.getDisposition();
                // Part.getSize returns -1 when the size cannot be determined.
                long size=mPart.getSize();
                if ((disposition != null)
                        && ((disposition.equals(Part.ATTACHMENT)) || (disposition
                        .equals(Part.INLINE)))){
                    fileName = mPart.getFileName();
                    // Only names mentioning gb18030 are decoded here; all others are used as
                    // getFileName returns them.
                    if (fileName != null && fileName.toLowerCase().indexOf("gb18030") != -1) {
                        fileName = MimeUtility.decodeText(fileName);
                    }
                    // Parts without a file name are skipped.
                    if (fileName != null) {
                        attachs.add(new Attachment(fileName, size,mPart.getInputStream()));
                    }
                }else if (mPart.isMimeType("multipart/*")) {
                    saveAttachMent(mPart);
                }
            }
        } else if (part.isMimeType("message/rfc822")) {
            saveAttachMent((Part) part.getContent());
        }
    }

    public static void save(String filePath,Attachment attach,final String parm, final Context context) throws Exception {
        // Parent directories and the file are created before writing.
        File file = new File(filePath);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(attach.getInputStream());
            bos = new BufferedOutputStream(new FileOutputStream(
                    filePath));
            byte[] b = new byte[1024];
            int len;
            long down=0;
            double lastPro=0;
            System.out.println("文件大小："+attach.getFileSie());
            while ((len=bis.read(b)) != -1) {
                bos.write(b, 0, len);
                down+=len;
                System.out.println("已下载："+down);
                // Progress is the percentage written minus the last reported one; with size 1000
                // and 60 bytes written it is 6, so a progress broadcast of "parm,6.0" goes out and
                // lastPro becomes 6, and the next goes out once 11 percent is passed.
                double temPro=(down*100)/attach.getFileSie()-lastPro;
                // 进度每增加5%通知一次
                if(temPro>=5){
                    lastPro=(down*100)/attach.getFileSie();
                    try {
                        BroadcastHelper.getInstance().sendNativeBroadcast(context, "com.priberel.teacher.attachmentUploadProgress",
                                parm + "," + lastPro);
                    }catch (Exception e){
                        Utility.DebugError(e);
                    }
                }
            }
            bos.flush();
            System.out.println("下载完成");
            // Sent only after the buffered output has been flushed.
            BroadcastHelper.getInstance().sendNativeBroadcast(context, "com.priberel.teacher.attachmentUploadFinish", parm);
        }catch (Exception e){
            e.printStackTrace();
            System.out.println("下载失败："+e.getMessage());
            BroadcastHelper.getInstance().sendNativeBroadcast(context, "com.priberel.teacher.attachmentUploadFail",
                    new String[]{"args","message"},
                    new String[]{parm, e.getMessage()});
        }finally {
            // Streams are closed in finally; an exception from close propagates to the caller.
            if (bis != null) {
                bis.close();
            }
            if (bos != null) {
                bos.close();
            }
        }
    }

    /**
     * Same progress reporting as save, but copies one byte at a time and flushes after each byte.
     */
    public static void saveFile(String filePath,Attachment attach,final String parm,final Context context) throws Exception {
        File file = new File(filePath);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }

        BufferedOutputStream out = null;
        BufferedInputStream in = null;

        try {
            out = new BufferedOutputStream(new FileOutputStream(
                    filePath));
            in = new BufferedInputStream(attach.getInputStream());

            int c = -1;
            long down=0;
            double lastPro=0;
            System.out.println("文件大小："+attach.getFileSie());
            while ((c = in.read()) != -1) {
                down++;
                out.write(c);
                out.flush();
                System.out.println("已下载："+down);
                double temPro=(down*100)/attach.getFileSie()-lastPro;
                // 进度每增加5%通知一次
                if(temPro>=5){
                    lastPro=(down*100)/attach.getFileSie();
                    try {
                        BroadcastHelper.getInstance().sendNativeBroadcast(context, "com.priberel.teacher.attachmentUploadProgress",
                                parm + "," + lastPro);
                    }catch (Exception e){
                        Utility.DebugError(e);
                    }
                }
            }
            Utility.DebugMsg("文件保存成功");
            BroadcastHelper.getInstance().sendNativeBroadcast(context, "com.priberel.teacher.attachmentUploadFinish", parm);

        } catch (Exception e) {
            e.printStackTrace();
            BroadcastHelper.getInstance().sendNativeBroadcast(context, "com.priberel.teacher.attachmentUploadFail",
                    new String[]{"args","message"},
                    new String[]{parm, e.getMessage()});
            // Unlike save, a failure is rethrown as a generic exception after the failure
            // broadcast.
            throw new Exception("文件保存失败!");
        } finally {

            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Wraps the fragment in a UTF-8 HTML page; the fragment is inserted as is, without escaping.
     */
    public static String getHtml(String html){
        StringBuffer buffer=new StringBuffer();
        buffer.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head>");
        buffer.append("<body>");
        buffer.append(html);
        buffer.append("<br></body></html>");
        return buffer.toString();
    }

    /**
     * Builds a small styled HTML block labelled as the original mail, with sender, time,
     * recipients and subject inserted as given.
     */
    public static String getNotice(String name,String time,String addressee,String subject){
        StringBuffer buffer=new StringBuffer();
        buffer.append("<br>");
        buffer.append("<div style=font-size:12px;padding:2px 0;>---原始邮件---</div>");
        buffer.append("<div style=font-size:12px;background:#ececec;color:#212121;padding:8px!important;border-radius:4px;line-height:1.5;>");
        buffer.append("<div><b>发件人:</b>"+name+"</div>");
        buffer.append("<div><b>发送时间:</b> "+time+"</div>");
        buffer.append("<div style=word-break:break-all;><b>收件人:</b>"+addressee+"</div>");
        buffer.append("<div><b>主题:</b>"+subject+"</div>");
        buffer.append("</div>");
        buffer.append("<br>");

        return buffer.toString();
    }

}
