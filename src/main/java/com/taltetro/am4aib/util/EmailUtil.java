/*
 * Composes HTML emails for invitations, targets, support requests, announcements and subscription
 * events, and sends each one by posting a JSON transmission to the SparkPost API through the
 * app-wide Volley queue. Each send method builds a body string, inserts values through escapeHtml
 * either by concatenation or by replacing placeholders such as {employee_name}, and then calls
 * sendEmail once or twice. sendEmail only enqueues the request, and its listeners are empty, so
 * callers never learn whether delivery succeeded. Many methods read the signed-in user through
 * AMApp.getAppUser(), so that user must be set before they are called. Two extra methods share
 * plain-text invitation and referral messages through Android share intents.
 */
package com.taltetro.am4aib.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.EmployeeFeed;
import com.taltetro.am4aib.pojo.Request;
import com.taltetro.am4aib.pojo.Target;
import com.taltetro.am4aib.pojo.UserSubscription;
import com.sparkpost.exception.SparkPostException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailUtil {

    /**
     * Builds the employee invitation. The login line picks an address by priority: the linked
     * email if it is non-empty, otherwise the employee's own email, otherwise a line with no
     * address. For example, an empty linked email and a set emailId print emailId. The mail itself
     * always goes to getEmailId(), whichever address the login line shows.
     */
    public static void sendEmployeeInvitationEmail(Employee employee) {
        StringBuilder sb = new StringBuilder();
        sb.append("<p>Hello {employee_name},</p>");
        sb.append("<p>Welcome to AI Workforce App.</p>");
        sb.append("<p>Your Employer has invited you to join AI Workforce App as Employee User. Please follow following steps to join AI Workforce App.</p>");
        sb.append("<p>1. Click below link  to Download AI Workforce App.</p>");
        sb.append("<p>&nbsp; &nbsp; &nbsp;<a href=\"http://bit.ly/2lUHXjh\" target=\"_blank\" rel=\"noopener\">Download AI Workforce App</a></p>");
        if(StringUtils.isNotEmpty(employee.getLinkedEmailId())){
            sb.append("<p>2. Login using Email : "+ escapeHtml(employee.getLinkedEmailId())+"</p>");
        }else if(StringUtils.isNotEmpty(employee.getEmailId())) {
            sb.append("<p>2. Login using Email : "+ escapeHtml(employee.getEmailId())+"</p>");
        }else{
            sb.append("<p>2. Login using Email</p>");
        }
        sb.append("<p>3. On Next Screen select User Type as Employee</p>");
        sb.append("<p>4. Enter 10 digit Access Code&nbsp;</p>");
        sb.append("<p style=\"color: #2e6c80;\">{access_code}</p>");
        sb.append("<p>5. If Access Code entered correctly. User will be  linked with Employer. Please remember your credentials for future.</p>");
        sb.append("<p>Regards</p>");
        // String.replace substitutes every occurrence of a placeholder. Values are escaped so that
        // characters such as < or & in a name show as text instead of altering the markup.
        String msg = sb.toString().replace("{employee_name}", escapeHtml(employee.getName())).replace("{access_code}", escapeHtml(employee.getAccessCode()));
        try {
            // Only SparkPostException is caught here; a runtime exception from building the body,
            // such as a null employee, is thrown earlier and reaches the caller.
            sendEmail(employee.getEmailId(), "AI Workforce App Invite", msg);
        } catch (SparkPostException e) {
            e.printStackTrace();
        }

    }
    /**
     * Emails the employee about a new target. When the signed-in user's type is exactly "Employer"
     * or "Admin", the same body also goes to that user; StringUtils.equals is null-safe and
     * case-sensitive, so "admin" gets no copy.
     */
    public static void sendTargetAssignmentEmail(Target target, Employee employee) {
        String body ="<p>Hello {employee_name},</p>";
        body = body+"<p>A new Target has been created for you.</p>";
        body = body+"<p>Target : "+ escapeHtml(target.getDesc()) +" .</p>";
        body = body+"<p>Created By : "+ escapeHtml(target.getCreatedByUser()) +" .</p>";
        body = body+"<p>Regards</p>";
        body = body.replace("{employee_name}", escapeHtml(employee.getName()));
        try {
            sendEmail(employee.getEmailId(), "New Employee Target Created", body);
            // Both sends share one try block, so an exception from the first send skips the copy
            // to the signed-in user.
            if(StringUtils.equals(AMApp.getAppUser().getUserType(),"Employer") || StringUtils.equals(AMApp.getAppUser().getUserType(),"Admin")){
                sendEmail(AMApp.getAppUser().getEmailId(), "New Employee Target Created", body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a support request report to the support address. The contact number falls back to the
     * signed-in user's mobile number when the request's own number is null or empty.
     */
    public static void sendNewRequetReportedEmail(Request request) {
        String body ="<p>Hello,</p>";
        body = body+"<p>New Request Reported</p>";
        body = body+"<p>Desc : "+ escapeHtml(request.getDesc()) +" .</p>";
        body = body+"<p>Contact Number : "+ escapeHtml(StringUtils.isNotEmpty(request.getMobileNumber())? request.getMobileNumber() : AMApp.getAppUser().getMobileNumber()) +" .</p>";
        body = body+"<p>Reporter : "+ escapeHtml(request.getuId()) +" .</p>";
        body = body+"<p>Email Id : "+ escapeHtml(AMApp.getAppUser().getEmailId())+" .</p>";
        body = body+"<p>Regards</p>";
        body = body+"<p><strong>Team AI Workforce App</strong></p>";
        try {
            sendEmail("support@workforce.example","New Request Reported", body);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reports a target closure to the employee, with a copy to an Employer or Admin user as in
     * sendTargetAssignmentEmail. "Closed On" is the time this method runs, taken from new Date(),
     * not a time stored on the target.
     */
    public static void sendTargetClosureEmail(Target target, Employee employee) {
        String body ="<p>Hello,</p>";
        body = body+"<p>A Target has been closed.</p>";
        body = body+"<p>Target : "+ escapeHtml(target.getDesc()) +" .</p>";
        body = body+"<p>Closed On : "+ DateUtil.getReadableDate(new Date()) +" .</p>";
        // A missing closed location prints the literal NA; otherwise the location's last known
        // location text is escaped and inserted.
        body = body+"<p>Closed Location : "+ (target.getClosedLocation() != null ? escapeHtml(target.getClosedLocation().getLastKnownLocation()) : "NA") +" .</p>";
        body = body+"<p>Regards</p>";
        body = body.replace("{employee_name}", escapeHtml(employee.getName()));
        try {
            sendEmail(employee.getEmailId(), "Employee Target Closed", body);
            if(StringUtils.equals(AMApp.getAppUser().getUserType(),"Employer") || StringUtils.equals(AMApp.getAppUser().getUserType(),"Admin")){
                sendEmail(AMApp.getAppUser().getEmailId(), "Employee Target Closed", body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Invites an admin by address. The escaped address fills the {employee_name} greeting slot,
     * and {employer} is filled with the signed-in user's name, so an app user must exist.
     */
    public static void sendAdminInvitationEmail(String email, String accessCode) {
        StringBuilder sb = new StringBuilder();
        sb.append("<p>Hello {employee_name},</p>");
        sb.append("<p>Welcome to AI Workforce App.</p>");
        sb.append("<p>Your Employer {employer} has invited you to join AI Workforce App as Admin User. Please follow following steps to join AI Workforce App.</p>");
        sb.append("<p>1. Go to Play Store and Download AI Workforce App.</p>");
        sb.append("<p>&nbsp; &nbsp; &nbsp;<a href=\"https://play.google.com/store/apps/details?id=com.taltetro.am4aib\" target=\"_blank\" rel=\"noopener\">Click Here to Download AI Workforce App</a></p>");
        sb.append("<p>2. Login using your Email Password/Gmail/Facebook Account.</p>");
        sb.append("<p>3. On Next Screen select User Type as Admin</p>");
        sb.append("<p>4. Enter 10 digit Access Code&nbsp;</p>");
        sb.append("<p style=\"color: #2e6c80;\">{access_code}</p>");
        sb.append("<p>5. If Access Code entered correctly. Your user will be  linked with Employer.</p>");
        sb.append("<p>Regards</p>");
        String msg = sb.toString().replace("{employee_name}", escapeHtml(email)).replace("{employer}", escapeHtml(AMApp.getAppUser().getName())).replace("{access_code}", escapeHtml(accessCode));
        try {
            sendEmail(email, "AI Workforce App Invite", msg);
        } catch (SparkPostException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a fixed, centred welcome table to the signed-in user's email. No user-supplied text
     * goes into the body, so nothing here needs escaping.
     */
    public static void sendWelcomeEmail() {
        AppUser user = AMApp.getAppUser();
        StringBuilder sb = new StringBuilder();
        sb.append("<table style='width: 100%;border:none'>");
        sb.append("<tbody>");
        sb.append("<tr><td style='text-align: center;'>"
                + "<h3><span style=\"color: #2e6c80;\">AI Workforce App</span></h3>"
                + "</td></tr>");
        sb.append("<tr><td style='text-align: center;'><span style='color: #ff6600;'><em>Success is Showing up !!</em></span></td></tr>");
        sb.append("<tr><td style='text-align: center;'>"
                + "<br/><br>Welcome to AI Workforce!" + "<br/><br/>"
                + " We want to thank you for showing interest in AI Workforce." + "<br/><br/>"
                + " AI Workforce Team is pleased to welcome you on board." + "<br/><br/>"
                + " We suggest you to take sometime and explore features on our app. We are cloud based app and your data is safe"
                + " with us." + "<br/><br/>"
                + " Feel free to call/email us if you have any questions or feedback about our product."
                + "<br><br/>" + "<br/>"
                + "Team AI Workforce" + "<br/>"
                + "support@workforce.example"
                + "</td></tr>");
        sb.append("</tbody></table>");
        try {
            sendEmail(user.getEmailId(), "Welcome to AI Workforce", sb.toString());
        } catch (SparkPostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the given employer address that the named employee is now linked. It reuses the
     * invitation subject line.
     */
    public static void sendEmployeeLinkedEmailToEmployer(Employee employee,String emailId) {
        StringBuilder sb = new StringBuilder();
        sb.append("<p>Hello,</p>");
        sb.append("<p>Your Employee {employee_name} is successfully linked with you with AI Workforce App.</p>");
        sb.append("<p>You can track employees Location, Attendance and Real Time Status updates</p>");
        sb.append("<p>Regards</p>");
        sb.append("<p><strong>Team AI Workforce App</strong></p>");
        String msg = sb.toString().replace("{employee_name}", escapeHtml(employee.getName()));
        try {
            sendEmail(emailId, "AI Workforce App Invite", msg);
        } catch (SparkPostException e) {
            e.printStackTrace();
        }
    }

    public static void sendSubEmailToEmployer(String emailId) {
        // StringUtils.isEmpty is true for both null and "", so neither value queues a request.
        if(StringUtils.isEmpty(emailId)){
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<p>Hello,</p>");
        sb.append("<p>Thanks for using AI Workforce App.</p>");
        sb.append("<p>Your Subscription is activated successfully.</p>");
        sb.append("<p>Regards</p>");
        sb.append("<p><strong>Team AM</strong></p>");
        String msg = sb.toString();
        try {
            sendEmail(emailId, "Subscription Renewal Successful", msg);
        } catch (SparkPostException e) {
            e.printStackTrace();
        }
    }

    /**
     * The {employee_name} placeholder appears twice in the template, and replace fills both
     * occurrences with the escaped name.
     */
    public static void sendEmployeeLinkedEmailToEmployee(String employee_name, String linked_email) {
        StringBuilder sb = new StringBuilder();
        sb.append("<p>Hello  {employee_name},</p>");
        sb.append("<p>Congratulation {employee_name}, You are now linked with your Employer.</p>");
        sb.append("<p>Now you can punch in punch out, update status and notify location to Employer using AI Workforce App.</p>");
        sb.append("<p>Regards</p>");
        String msg = sb.toString().replace("{employee_name}", escapeHtml(employee_name));
        try {
            sendEmail(linked_email, "AI Workforce App Invite", msg);
        } catch (SparkPostException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the feed text as an announcement, naming the signed-in user as the sender. The body is
     * built before the try block, so a null employee, feed or timestamp throws and reaches the
     * caller.
     */
    public static void sendAnnouncementEmail(Employee employee, EmployeeFeed feed) {
        String body ="<p>Hello "+escapeHtml(employee.getName())+",</p>";
        body = body+"<p>Your Employer "+escapeHtml(AMApp.getAppUser().getName())+" has send a new announcement to you. For more details please check in AI Workforce App</p>";
        body = body+"<p>"+escapeHtml(feed.getFeedText())+"</p>";
        // The feed timestamp is read as epoch milliseconds and unboxed with longValue() before
        // DateUtil formats it.
        body = body+"<p>Send Date/Time : "+ DateUtil.getReadableDate(new Date(feed.getTimeStamp().longValue()))+" .</p>";
        body = body+"<p>Regards</p>";
        try {
            sendEmail(employee.getEmailId(), "Employer Announcement", body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Alerts support to a subscription request. new_or_renwal appears in the heading, the PayMode
     * line and the subject, and employee_type is shown as the subscription type.
     */
    public static void sendSubscritionAlert(AppUser appUser, String new_or_renwal, String employee_type) {
        String body ="<p>Hello,</p>";
        body = body+"<p>"+escapeHtml(new_or_renwal)+" New Employer Subscription Request</p>";
        body = body+"<p>User Name "+escapeHtml(appUser.getName())+"</p>";
        body = body+"<p>Uid : "+escapeHtml(appUser.getUid())+"</p>";
        body = body+"<p>Email Id : "+escapeHtml(appUser.getEmailId())+"</p>";
        body = body+"<p>Phone Number : "+escapeHtml(appUser.getMobileNumber())+"</p>";
        body = body+"<p>PayMode : "+escapeHtml(new_or_renwal)+"</p>";
        body = body+"<p>Subscription Type : "+escapeHtml(employee_type)+"</p>";
        body = body+"<p>Regards</p>";
        body = body+"<p><strong>Team AI Workforce App</strong></p>";
        try {
            // The subject is a plain JSON string field, not HTML, so it is concatenated without
            // escaping.
            sendEmail("support@workforce.example",new_or_renwal+" New Subscription Request" , body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notifies the user that their Pro subscription has expired, using the same centred table
     * layout as the welcome email with the user's escaped name inserted.
     */
    public static void sendSubscriptionExpiryAlert(AppUser user) {
        StringBuilder sb = new StringBuilder();
        sb.append("<table style='width: 100%;border:none'>");
        sb.append("<tbody>");
        sb.append("<tr><td style='text-align: center;'>"
                + "<h3><span style='color: #3366ff;'>AI Workforce</span></h3>"
                + "</td></tr>");
        sb.append("<tr><td style='text-align: center;'><span style='color: #ff6600;'><em>Success is Showing up !!</em></span></td></tr>");
        sb.append("<tr><td style='text-align: center;'>"
                + "<br/><br>AI Workforce Pro Subscription Expired" + "<br/><br/>"
                + "Hello "+escapeHtml(user.getName())+", Your AI Workforce Subscription has been expired. All Pro services has been stopped"+ "<br/><br/>"
                + " Please renew your AI Workforce Pro Subscription to continue all services including Daily/Weekly/Monthly Attendance Reports."
                + "<br><br/>" + "<br/>"
                + "Team AI Workforce" + "<br/>"
                + "support@workforce.example"
                + "</td></tr>");
        sb.append("</tbody></table>");
        try {
            sendEmail(user.getEmailId(), "AI Workforce Pro Subscription Expired", sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends support a one-column table of the user's contact details and subscription data. The
     * end date is treated as epoch milliseconds for new Date(long).
     */
    public static void sendSubscriptionExpiryAlertCustomerSupport(AppUser user,UserSubscription userSubscription) {
        StringBuilder sb = new StringBuilder();
        sb.append("<table style='width: 100%;border:none'>");
        sb.append("<tbody>");
        sb.append("<tr><td style='text-align: center;'>Name : "+escapeHtml(user.getName())+"</td></tr>");
        sb.append("<tr><td style='text-align: center;'>Mobile : "+escapeHtml(user.getMobileNumber())+"</td></tr>");
        sb.append("<tr><td style='text-align: center;'>Email : "+escapeHtml(user.getEmailId())+"</td></tr>");
        sb.append("<tr><td style='text-align: center;'>Uid : "+escapeHtml(user.getUid())+"</td></tr>");
        sb.append("<tr><td style='text-align: center;'>Sub Type : "+escapeHtml(userSubscription.getSubscriptionType())+"</td></tr>");
        sb.append("<tr><td style='text-align: center;'>Mode : "+escapeHtml(userSubscription.getSubscriptionMode())+"</td></tr>");
        sb.append("<tr><td style='text-align: center;'>End Date : "+ DateUtil.getReadableDate(new Date(userSubscription.getSubscriptionEndDate()))+ "</td></tr>");
        sb.append("</tbody></table>");
        try {
            sendEmail("support@workforce.example", "Subscription Expired", sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * String.valueOf turns null into the text "null" before encoding, so a missing field prints as
     * null rather than throwing. TextUtils.htmlEncode then replaces <, >, &, ' and ", so "A&B <x>"
     * becomes "A&amp;B &lt;x&gt;".
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    // Posts an HTML email to the SparkPost transmissions API through the app's Volley queue.
    private static void sendEmail(String to, String subject, String body) throws SparkPostException {
        // Produces {"recipients":[{"address":to}],"content":{"from":..., "subject":...,
        // "html":body}}. The from value is the display name immediately followed by the sender
        // address in angle brackets.
        JSONObject input = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            JSONObject address = new JSONObject();
            address.put("address", to);
            arr.put(address);
            input.put("recipients", arr);
            String from_email = "alerts@sender.example";
            String from_name = "AI Workforce";
            String from = from_name + "<" + from_email + ">";
            JSONObject content = new JSONObject();
            content.put("from", from);
            content.put("subject", subject);
            content.put("html", body);
            input.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON body is POSTed, and both listeners are empty, so a response or a VolleyError is
        // dropped without any effect on the app.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, AMApp.serverUrl(" https://api.sparkpost.com/api/v1/transmissions"), input,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            // Volley calls getHeaders for the request, so the key from AMApp.sparkKey is sent as
            // the raw Authorization header together with a JSON content type.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", AMApp.sparkKey);
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        // Adding the request to the shared queue returns at once; the network call runs later on
        // Volley's threads, so sendEmail never blocks the calling thread.
        AMApp.queue.add(jsObjRequest);

    }

    /**
     * Plain-text counterpart of sendEmployeeInvitationEmail for sharing through other apps, using
     * the same login-email priority. Values are left unescaped because the text is not HTML.
     */
    public static void shareAccessCode(Context context, Employee employee) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Hello {employee_name}, \n\n");
            sb.append("Welcome to AI Workforce App. Your Employer has invited you to join AI Workforce App as Employee User. Please follow following steps to join AI Workforce App.\n\n");
            sb.append("1. Click below link  to Download AI Workforce App\n");
            sb.append("http://bit.ly/2lUHXjh \n");
            if(StringUtils.isNotEmpty(employee.getLinkedEmailId())){
                sb.append("2. Login using Email : "+ employee.getLinkedEmailId()+"\n");
            }else if(StringUtils.isNotEmpty(employee.getEmailId())) {
                sb.append("2. Login using Email : "+ employee.getEmailId()+"\n");
            }else{
                sb.append("2. Login using Email\n");
            }
            sb.append("3. On Next Screen select User Type as Employee\n");
            sb.append("4. Enter 10 digit Access Code\n");
            sb.append("   {access_code} \n");
            sb.append("5. If Access Code entered correctly User will be linked with Employer. Please remember your credentials for future.\n\n");
            sb.append("Regards\n");
            // String.replace throws NullPointerException when the name or access code is null; the
            // catch below handles it and shows the failure message.
            String msg = sb.toString().replace("{employee_name}", employee.getName()).replace("{access_code}", employee.getAccessCode());
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Employee Access Code");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
            // The chooser lets the user pick any app that accepts text/plain.
            context.startActivity(Intent.createChooser(sharingIntent, "Share Employee Access Code"));
        } catch (Exception e) {
            L.T(context, "Access Code Share Failed");
        }
    }

    public static void shareReferralCode(Context context, String referralCode) {
        try {
            StringBuilder sb = new StringBuilder();
            // The referral code is concatenated straight into the text, so a null code appears as
            // the word null.
            sb.append("I’m inviting you to use AI Workforce App, to manage Employee Attendance, Tracking, Advance, Salary, Claims, Leaves and Holidays on very cost effective and secure platform. Here’s my code "+referralCode+" just enter it during registration or on first subscription and get 10% instant discount.\nDownload AI Workforce here.\nhttp://bit.ly/2lUHXjh");
            String msg = sb.toString();
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out AI Workforce App");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
            context.startActivity(Intent.createChooser(sharingIntent, "Share Referral Code"));
        } catch (Exception e) {
            // Any failure in building the message or starting the chooser is reported through L.T
            // instead of propagating.
            L.T(context, "Error Please try again");
        }
    }
}
