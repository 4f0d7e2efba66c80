/*
 * Orders discussion posts so that replies stay with the posts they answer. Each side's parent is
 * looked up through the stored Context. The result comes from DiscussionPost.sortByDate applied to
 * the posts or to their parents, or from fixed values that put a reply after its own parent.
 */
package com.lanreno.universal.template.models.raw.comparators;

import android.content.Context;

import com.lanreno.universal.template.models.raw.DiscussionPost;

import java.util.Comparator;

public class DiscussionPostComparator implements Comparator<DiscussionPost> {

    /**
     * Needed only so DiscussionPost.get can load a parent by id on each comparison.
     */
    private Context context;

    public DiscussionPostComparator(Context context){
        this.context = context;
    }

    @Override
    public int compare(DiscussionPost lhs, DiscussionPost rhs) {
        // Only the direct parent is loaded; a reply's grandparent is never consulted.
        DiscussionPost lhsParent = null;
        if(lhs.getParent() != null) lhsParent = DiscussionPost.get(lhs.getParent(), context);
        DiscussionPost rhsParent = null;
        if(rhs.getParent() != null) rhsParent = DiscussionPost.get(rhs.getParent(), context);

        // A post without a creation time sorts after one with it.
        if(rhs == null || lhs == null || lhs.getCreated() == null || rhs.getCreated() == null){
            return DiscussionPost.sortByDate.compare(lhs, rhs);
        }

        if(lhsParent != null && rhsParent != null){
            // Two replies to the same parent go newest first. Replies to different parents follow
            // their parents' creation times, then their own.
            if(lhsParent.get_id() == rhsParent.get_id()){
                return DiscussionPost.sortByDate.compare(lhs, rhs);
            }
            else{
                int byParent = DiscussionPost.sortByDate.compare(lhsParent, rhsParent);
                return byParent != 0 ? byParent : DiscussionPost.sortByDate.compare(lhs, rhs);
            }
        }else if(lhsParent != null){
            if(lhsParent.get_id() == rhs.get_id()) return 1;
            else{
                // A reply compared with a post that is not its parent takes its parent's place: it
                // goes before rhs exactly when its parent sorts before rhs.
                if(DiscussionPost.sortByDate.compare(lhsParent, rhs) < 0) return -1;
                else return 1;
            }
        }else if(rhsParent != null){
            if(rhsParent.get_id() == lhs.get_id()) return -1;
            else{
                if(DiscussionPost.sortByDate.compare(rhsParent, lhs) < 0) return 1;
                else return -1;
            }
        }else {
            return DiscussionPost.sortByDate.compare(lhs, rhs);
        }
    }
}
