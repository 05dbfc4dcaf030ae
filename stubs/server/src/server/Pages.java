// A stand-in for the app's backend, written from the app's own calls (see stubs/server/README.md).
// This file holds the browser pages (terms, faq, shared journal, invite, traveller), the
// travelbook editor page that talks to the app's JS bridge, and the hand-written PDF.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static server.Http.html;

final class Pages {
    private Pages() { }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + html(title) + "</title><style>"
                + "body{font-family:sans-serif;margin:0 auto;max-width:720px;padding:16px;color:#222}"
                + "img{max-width:100%;height:auto;display:block;margin:8px 0}"
                + ".page{border-top:1px solid #ddd;padding:8px 0}.meta{color:#777;font-size:90%}"
                + "button{font-size:16px;padding:8px 16px;margin:4px}"
                + "</style></head><body>" + body + "</body></html>";
    }

    static String index() {
        return page("Trav", "<h1>Trav</h1><p>Travel journals.</p>"
                + "<p><a href=\"/terms\">Terms of use</a> &middot; <a href=\"/faq\">FAQ</a></p>");
    }

    static String terms() {
        return page("Terms of use", "<h1>Terms of use</h1>"
                + "<p>You keep the rights to the journals, texts and photos you publish. Public journals "
                + "can be read by anyone; private journals by you and the followers you invite.</p>"
                + "<p>Do not publish content you have no right to share. Accounts that do may be removed.</p>"
                + "<p>This service is provided as is, without warranty.</p>");
    }

    static String faq() {
        return page("FAQ", "<h1>Frequently asked questions</h1>"
                + "<h3>How do I publish a journal?</h3><p>Write entries in the app; they are uploaded "
                + "in the background when you are online.</p>"
                + "<h3>Who can read my journal?</h3><p>Everyone when it is public. When it is private, "
                + "only you and the people who follow it through your invite link.</p>"
                + "<h3>How do I get a PDF?</h3><p>Open the travelbook of a journal and press Download PDF.</p>");
    }

    static String message(String title, String text) {
        return page(title, "<h1>" + html(title) + "</h1><p>" + html(text) + "</p>");
    }

    /** The journal as a readable page: cover, text, photos (shared links, travelbook). */
    static String journalBody(Store st, Store.Journal j, String base) {
        StringBuilder b = new StringBuilder();
        Store.User owner = st.users.get(j.owner);
        b.append("<h1>").append(html(j.name)).append("</h1>");
        b.append("<p class=\"meta\">").append(owner == null ? "" : "by " + html(owner.name) + " &middot; ")
                .append(html(j.createdAt)).append(" &middot; ").append(j.views).append(" views &middot; ")
                .append(j.lovers.size()).append(" loves</p>");
        if (j.cover != null) b.append("<img src=\"").append(html(Store.url(base, j.cover))).append("\">");
        if (!j.about.isEmpty()) b.append("<p>").append(html(j.about)).append("</p>");
        String open = null;
        for (String[] line : st.textLines(j)) {
            if (line[0].equals("h")) {
                if (open != null) b.append("</div>");
                open = line[2];
                b.append("<div class=\"page\"><p class=\"meta\">").append(html(line[1])).append("</p>");
            } else if (line[0].equals("t")) {
                b.append("<p>").append(html(line[1]).replace("\n", "<br>")).append("</p>");
            } else {
                b.append("<img src=\"").append(html(base + line[1])).append("\">");
            }
        }
        if (open != null) b.append("</div>");
        return b.toString();
    }

    static String diary(Store st, Store.Journal j, String base) {
        if (j.isPrivate()) return message(j.name, "This journal is private. Open it in the app through an invite link.");
        return page(j.name, journalBody(st, j, base));
    }

    static String invite(Store st, Store.Journal j, String base) {
        Store.User owner = st.users.get(j.owner);
        StringBuilder b = new StringBuilder("<h1>").append(html(j.name)).append("</h1>");
        b.append("<p>").append(html(owner == null ? "A traveller" : owner.name))
                .append(" invites you to follow this journal. Open this link on your phone with the app installed.</p>");
        if (j.cover != null) b.append("<img src=\"").append(html(Store.url(base, j.cover))).append("\">");
        return page(j.name, b.toString());
    }

    static String traveller(Store st, Store.User u, String base) {
        StringBuilder b = new StringBuilder("<h1>").append(html(u.name)).append("</h1>");
        if (u.picture != null) b.append("<img style=\"width:96px\" src=\"").append(html(Store.url(base, u.picture))).append("\">");
        b.append("<p class=\"meta\">").append(st.followerCount(u)).append(" followers &middot; following ")
                .append(u.following.size()).append("</p><ul>");
        for (Store.Journal j : st.journalsOf(u.id)) {
            if (!j.isPrivate()) b.append("<li><a href=\"/diary/").append(j.id).append("\">").append(html(j.name)).append("</a></li>");
        }
        return page(u.name, b.append("</ul><p>Open this link in the app to follow ").append(html(u.name)).append(".</p>").toString());
    }

    /**
     * The travelbook editor: shows the journal and offers the PDF through window.Android
     * (refresh, downloadPdf(relative url), cancelDownloadPdf, directToFbTrav). The app calls back
     * activeDownloadButton, updateActiveDownloadButton(pct), restoreDownloadButton and
     * handleDownloadError.
     */
    static String travelbook(Store st, Store.Journal j, String base) {
        String script = "<script>"
                + "var pdfUrl='/api/travelbook/pdf/" + j.id + "';"
                + "function $(id){return document.getElementById(id);}"
                + "function hasApp(){return typeof window.Android!=='undefined';}"
                + "function downloadPdf(){$('msg').textContent='';if(hasApp()){Android.downloadPdf(pdfUrl);}else{location.href=pdfUrl;}}"
                + "function cancelPdf(){if(hasApp()){Android.cancelDownloadPdf();}else{restoreDownloadButton();}}"
                + "function refreshBook(){if(hasApp()){Android.refresh();}else{location.reload();}}"
                + "function followUs(){if(hasApp()){Android.directToFbTrav();}return false;}"
                + "function activeDownloadButton(){$('download').disabled=true;$('download').textContent='Downloading...';$('cancel').style.display='inline';}"
                + "function updateActiveDownloadButton(p){$('download').disabled=true;$('download').textContent='Downloading '+p+'%';$('cancel').style.display='inline';}"
                + "function restoreDownloadButton(){$('download').disabled=false;$('download').textContent='Download PDF';$('cancel').style.display='none';}"
                + "function handleDownloadError(){restoreDownloadButton();$('msg').textContent='The download failed, please try again.';}"
                + "</script>";
        String bar = "<div><button id=\"download\" onclick=\"downloadPdf()\">Download PDF</button>"
                + "<button id=\"cancel\" style=\"display:none\" onclick=\"cancelPdf()\">Cancel</button>"
                + "<button onclick=\"refreshBook()\">Refresh</button>"
                + " <a href=\"#\" onclick=\"return followUs()\">Follow us</a><p id=\"msg\" class=\"meta\"></p></div>";
        return page("Travelbook - " + j.name, bar + journalBody(st, j, base) + script);
    }

    /** The simplest valid PDF of the journal's text: Helvetica, A4, written by hand. */
    static byte[] pdf(Store st, Store.Journal j) throws IOException {
        List<String[]> lines = new ArrayList<String[]>(); // {font size, text}
        lines.add(new String[] {"20", j.name});
        Store.User owner = st.users.get(j.owner);
        lines.add(new String[] {"10", (owner == null ? "" : owner.name + ", ") + j.createdAt});
        wrap(lines, "11", j.about);
        for (String[] l : st.textLines(j)) {
            if (l[0].equals("h")) { lines.add(new String[] {"11", ""}); lines.add(new String[] {"13", l[1]}); }
            else if (l[0].equals("t")) wrap(lines, "11", l[1]);
            else lines.add(new String[] {"9", "[photo]"});
        }
        List<String> streams = new ArrayList<String>();
        StringBuilder cs = null;
        int y = 0;
        for (String[] l : lines) {
            if (cs == null || y < 50) {
                if (cs != null) streams.add(cs.append("ET").toString());
                cs = new StringBuilder("BT 50 792 Td\n");
                y = 792;
            }
            int lead = Integer.parseInt(l[0]) + 5;
            cs.append("/F1 ").append(l[0]).append(" Tf (").append(pdfText(l[1])).append(") Tj 0 -").append(lead).append(" Td\n");
            y -= lead;
        }
        streams.add(cs.append("ET").toString());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<Integer>();
        write(out, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < streams.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
        obj(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        obj(out, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + streams.size() + " >>");
        obj(out, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < streams.size(); i++) {
            obj(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            byte[] s = streams.get(i).getBytes("ISO-8859-1");
            obj(out, offsets, "<< /Length " + s.length + " >>\nstream\n" + streams.get(i) + "\nendstream");
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) x.append(String.format(java.util.Locale.ROOT, "%010d 00000 n \n", off));
        x.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, x.toString());
        return out.toByteArray();
    }

    private static void obj(ByteArrayOutputStream out, List<Integer> offsets, String body) throws IOException {
        offsets.add(out.size());
        write(out, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream out, String s) throws IOException {
        out.write(s.getBytes("ISO-8859-1"));
    }

    private static void wrap(List<String[]> lines, String size, String text) {
        if (text == null || text.isEmpty()) return;
        for (String para : text.split("\r?\n")) {
            String rest = para;
            while (rest.length() > 85) {
                int cut = rest.lastIndexOf(' ', 85);
                if (cut <= 0) cut = 85;
                lines.add(new String[] {size, rest.substring(0, cut)});
                rest = rest.substring(cut).trim();
            }
            lines.add(new String[] {size, rest});
        }
    }

    /** A PDF string body: Latin-1 only, with \ ( ) escaped. */
    private static String pdfText(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')') b.append('\\').append(c);
            else if (c < 32 || c > 255) b.append(c == '\t' ? ' ' : '?');
            else b.append(c);
        }
        return b.toString();
    }
}
