/*
 * Question-and-answer bean shared by Firebase and Sugar ORM, sorted by question text.
 */
package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;
import com.orm.SugarRecord;

/**
 * A question and its answer, from EmployerFAQs / EmployeeFAQs, also kept locally.
 */
@IgnoreExtraProperties
public class FAQ extends SugarRecord implements Comparable<FAQ> {

    private String question;
    private String answer;

    /**
     * Needed by both Firebase and Sugar ORM to create instances.
     */
    public FAQ() {
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    @Override
    public int compareTo(FAQ another) {
        // Case-sensitive natural order with null read as "null", so "Zebra" sorts before "apple"
        // because upper-case letters come first.
        return String.valueOf(question).compareTo(String.valueOf(another.getQuestion()));
    }
}
