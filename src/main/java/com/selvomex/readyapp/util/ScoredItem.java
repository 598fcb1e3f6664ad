package com.selvomex.readyapp.util;

import java.util.Comparator;

public class ScoredItem {
    /**
     * Orders by highest score first. matchScore results stay small enough that the subtraction
     * cannot overflow.
     */
    public static final Comparator<ScoredItem> BY_SCORE = new Comparator<ScoredItem>() {
        @Override
        public int compare(ScoredItem lhs, ScoredItem rhs) {
            return rhs.score - lhs.score;
        }
    };

    public final String label;
    public final int score;

    public ScoredItem(String label, int score) {
        this.label = label;
        this.score = score;
    }

    // Produces a "match score" such that the score decreases with the distance between the query
    // and text to match against.
    public static int matchScore(String query, String text , int count) {
        // count must be non-zero. Example: count 4 gives 2500, so a prefix match scores 2400.
        int score = 10000/count;
        if (text.length() == 0) {
            score -= query.length();
        } else if (query.equals(text)) {
            // If it's equal it's a perfect match, so keep the full score
        } else if (query.startsWith(text)) {
            //Close but missing some values
            score -= 100;
        } else {
            // Not equal or subword, give it a poor score
            score -= 200;
            // indexOf returns -1 when text does not occur in query, which raises the score by one.
            score -= query.indexOf(text);
        }
        return score;
    }
}
