// Replacement of the mail API's records (stubserver): one message the mail server accepted.
package stubserver;

import java.util.Collections;
import java.util.List;

public final class Mail {

    private final List<String> mRecipients;
    private final String mSubject;
    private final String mHtml;

    Mail(List<String> recipients, String subject, String html) {
        mRecipients = Collections.unmodifiableList(recipients);
        mSubject = subject;
        mHtml = html;
    }

    /** The recipients' addresses, in the order sent. */
    public List<String> getRecipients() {
        return mRecipients;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getHtml() {
        return mHtml;
    }

    @Override
    public String toString() {
        return "Mail{to=" + mRecipients + ", subject=" + mSubject + "}";
    }
}
