/*
 * Builds a terms-and-conditions screen entirely in code, with no XML layout: a bold heading pinned
 * to the top, a scrollable block of long legal text, and a row of Accept and Reject buttons pinned
 * to the bottom. onCreateView creates each view, gives it an id, sets its layout params, assembles
 * the tree, hides the host's action bar and returns the root. The two click listeners are instance
 * fields that onCreateView attaches to the buttons. Accept hands the host a new
 * ChangePasswordActivity fragment and Reject hands it a new LoginActivity fragment, both through
 * switchToFragment. The host activity must be a ParentActivity, because each handler casts
 * getActivity() to that type.
 */
package com.lanreno.universal.template.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanreno.universal.template.R;

/**
 * Despite its name this is a fragment, since it extends UTFragment; it is shown inside a host
 * activity, and its whole UI is the view tree that onCreateView returns.
 */
public class TandCActivity extends UTFragment
{
    /**
     * Top-level container that onCreateView returns; it holds the heading, the scroll view and the
     * button container, positioned by RelativeLayout rules.
     */
    private RelativeLayout rootLayout;
    /**
     * This field and the view fields below stay null until onCreateView runs, and are rebuilt each
     * time it runs.
     */
    private TextView tacLabel;
    private TextView tacText;
    private ScrollView scrollView;
    private Button acceptButton;
    private Button rejectButton;

    /**
     * The full legal text shown in tacText, built once per instance by string concatenation.
     * Paragraphs and headings are separated by the platform line separator, usually doubled so
     * that a blank line appears between blocks. Changing the wording shown on screen means editing
     * this literal.
     */
    private String termsAndConditionsText = "CONTOSO GROUP INTERNHUB MOBILE APPLICATION TERMS AND CONDITIONS" + System.getProperty("line.separator")
    + System.getProperty("line.separator") + "Contoso Holdings Inc., its affiliates, subsidiaries, agents, independent contractors, designees and assignees (collectively “Contoso”), is pleased to " +
            "offer a mobile application to allow interns to connect with other interns. By using or accessing the Contoso Group InternHub App (the “App”), you accept and agree to be " +
            "bound by the terms and conditions set forth herein or otherwise incorporated by reference (the “Terms”). These Terms are a binding agreement between you and Contoso. Your " +
            "use of App is governed by the version of the Terms in effect on the date the App is accessed by you. Contoso may modify these Terms at any time and without prior notice. " +
            "You should review the most current version of these Terms by visiting the App and clicking on the Learn icon located on the App home screen." + System.getProperty("line.separator") +
            "Contoso hereby grants you a personal, limited, non-transferable license to use the App and access the information made available via the App in accordance with the Terms " +
            "described herein. This limited license terminates automatically, without notice to you, if you breach any of the Terms. No rights are conveyed to you with regard to any property, " +
            "intellectual or tangible, associated with the App. The content of the App and such content accessed through the App is protected by applicable copyright laws. No permission is " +
            "granted to copy, distribute, modify, post or frame any text, graphics, video, audio, software code, or user interface design or logos." + System.getProperty("line.separator")
            + System.getProperty("line.separator") + "You acknowledge that Contoso shall have the right to monitor (electronically or otherwise) your access to and use of the App."
            + System.getProperty("line.separator") + System.getProperty("line.separator") + "USAGE" + System.getProperty("line.separator") + System.getProperty("line.separator")
            + "Your use of the App is subject to your adherence to all Contoso policies, procedures, and standards (collectively, “Policies” or “Policy”), the terms of your Employee Agreement " +
            "and the Contoso Group InternHub Mobile Application Privacy Disclosure which can be found below. Policies cannot cover every situation that may arise during employment, nor are they " +
            "intended to be a complete statement of all aspects of your employment. Any comments or questions regarding a specific Policy should be directed to the appropriate policy owner. You may " +
            "use the App only in accordance with the Terms and you shall not make it available to any third party. You shall not republish, rebroadcast, distribute, reverse engineer, alter, reproduce or " +
            "commercially exploit the App or any content contained therein." + System.getProperty("line.separator") + System.getProperty("line.separator")
            + "You agree that you will not post or transmit images or personal information of others without their consent; you will not post or transmit any images, logos, articles or other content not owned " +
            "by or properly licensed to you; you will not use the App in any manner that could damage, overburden or interfere with the App; you will not post or transmit to the App any content that is unlawful, " +
            "infringing, abusive, defamatory, obscene, vulgar, threatening, indecent or otherwise objectionable; you will not post or send anything to the App for which you were compensated or granted any consideration " +
            "by any third party; you will not post or send anything to the App that predicts or discusses future or current performance of any individual security, or securities currently held by you or your customers, " +
            "or your intention to purchase or sell (for yourself or others) a particular security, or contains any statement, positive or negative, about an individual security; you will not post or send anything to " +
            "the App that contains any information about any security that is or could ever be considered to be “inside information”; you will not post or transmit anything to the App that predicts economic or market " +
            "trends or interest rates, or contains any statements about future earnings or prices of companies; you will not post or send anything to the App that contains a virus, bug, worm or other harmful item; you will not " +
            "use a name other than your own to submit content to the App; and you will not frame, hyperlink or use other technology to direct others to the App." + System.getProperty("line.separator")
            + System.getProperty("line.separator") + "CONTENT SUBMISSION" + System.getProperty("line.separator") + System.getProperty("line.separator")
            + "By submitting any content to the App, you represent and warrant that: you are the sole author and owner of the intellectual property rights thereto; all “moral rights“ that you may have in " +
            "such content have been voluntarily waived by you; all content that you post is accurate; you are at least 18 years old; use of the content you supply does not violate these Terms and Conditions and will " +
            "not cause injury to any person or entity. For any content that you submit, you grant Contoso a perpetual, irrevocable, royalty-free, transferable right and license to use, copy, modify, delete in its " +
            "entirety, adapt, publish, translate, create derivative works from, and/or distribute such content, and/or incorporate such content into any form, medium or technology throughout the world without compensation to " +
            "you. You further agree that Contoso shall own the rights to any ideas or information contained in any content that you submit, or materials or ideas similar to them, in any medium, now and in the future, without " +
            "notice, compensation or other obligation to you or any other person. You further release and waive all claims against Contoso with respect to any intellectual property or other proprietary rights, rights of publicity " +
            "and privacy, rights of attribution, or any other liability under the governing law of the United States and any applicable international law." + System.getProperty("line.separator") + System.getProperty("line.separator")
            + "Any content that you submit to the App may or may not be published or used by Contoso. Contoso reserves the right to edit, condense or delete any submitted content that is ultimately posted on the App if Contoso deems, in its sole " +
            "discretion, that such content violates the content guidelines or any other provision of these Terms or for any other reason or purpose. Contoso does not guarantee that you will have any recourse to edit or delete any content you have " +
            "submitted. Contoso reserves the right to remove, alter, or to refuse to post any submission for any reason. You acknowledge that you, not Contoso, are responsible for the contents of your submission. None of the content that you submit " +
            "shall be subject to any obligation of confidence on the part of Contoso, its agents, subsidiaries, affiliates, partners or third party service providers and their respective directors, officers and employees. All information, including but not " +
            "limited to personal data and content submitted by you, or otherwise provided through the App about you (“Personal Content”), is available to Contoso and all other users of the App and, you consent to the sharing of such Personal Content " +
            "by Contoso and all other users of the App." + System.getProperty("line.separator") + System.getProperty("line.separator") + "By submitting content to the App, you agree that Contoso may share your content along with identifying information to our third-party service providers. " +
            "By submitting content, any information you submit may be directed to a third party site administered and hosted by a third party vendor retained by Contoso provided that, in such event, the third party vendor will have no right to use " +
            "any such information other than uses necessary to fulfill its services to Contoso." + System.getProperty("line.separator") + System.getProperty("line.separator") + "EXTERNAL SITES AND INFORMATION" + System.getProperty("line.separator") + System.getProperty("line.separator")
            + "External (non-Contoso) Internet sites listed on or accessed through the App are not under the control ofContoso. Accordingly, Contoso makes no representation to you concerning the content on these sites, nor does the fact that " +
            "Contoso has made available a link to or means of accessing an external (non-Contoso) Internet site serve as an endorsement by Contoso of any of the content of any such site. Contoso provides such links only as a convenience to you; Contoso " +
            "has not necessarily evaluated the content found on these sites and therefore, cannot make any representations regarding the quality, or suitability of any information found there. Finally, keep in mind that the content of Web sites is protected by " +
            "copyright laws and that it is illegal to copy, distribute or post content from those non-Contoso sites without first obtaining permission of the owner." + System.getProperty("line.separator") + System.getProperty("line.separator") + "LIMITATION OF LIABILITY" + System.getProperty("line.separator") + System.getProperty("line.separator")
            + "THE APP AND THE INFORMATION IS PROVIDED “AS IS“ AND ON AN “AS AVAILABLE“ BASIS. NEITHER CONTOSO NOR ANY THIRD PARTY MAKES ANY REPRESENTATION OR WARRANTY, EITHER EXPRESS OR IMPLIED, INCLUDING WITHOUT LIMITATION ANY IMPLIED WARRANTY OF " +
            "MERCHANTABILITY OR FITNESS FOR A PARTICULAR PURPOSE AND NON-INFRINGEMENT WITH RESPECT TO THE APP OR THE INFORMATION. IN ADDITION, CONTOSO DOES NOT REPRESENT OR WARRANT THAT THE OPERATION OF THE APP WILL BE UNINTERRUPTED OR ERROR FREE."
            + System.getProperty("line.separator") + System.getProperty("line.separator") + "CONTOSO SHALL NOT, IN ANY WAY, BE LIABLE TO YOU, ANY USER OR ANY THIRD PARTY FOR ANY DAMAGES OR LIABILITY, INCLUDING WITHOUT LIMITATION ANY DIRECT, INDIRECT, INCIDENTAL, " +
            "PUNITIVE, SPECIAL OR CONSEQUENTIAL DAMAGES, LOST PROFITS OR REVENUES OR ANY OTHER ECONOMIC LOSS OR INJURY, WHETHER IN TORT, CONTRACT OR ANY OTHER KIND, RESULTING OR ARISING FROM YOUR USE OF OR INABILITY TO USE THE APP OR ANY INFORMATION, INCLUDING ANY ERRORS IN THE INFORMATION "
            + "TRANSMITTED OR SUBMITTED, EVEN IF CONTOSO HAS BEEN ADVISED OF OR SHOULD HAVE ANTICIPATED THE POSSIBILITY OF SUCH DAMAGES. THESE INCLUDE BUT ARE NOT LIMITED TO DAMAGES OR INJURY CAUSED BY ERROR, OMISSION, INTERRUPTION, DEFECT, " +
            "FAILURE OF PERFORMANCE, DELAY IN OPERATION OR TRANSMISSION, LINE FAILURE OR COMPUTER VIRUS, WORM, TROJAN HORSE OR OTHER HARMFUL COMPONENT." + System.getProperty("line.separator") + System.getProperty("line.separator") +
            "INDEMNIFICATION" + System.getProperty("line.separator") + System.getProperty("line.separator") + "You agree to indemnify and hold Contoso (and its respective officers, directors, agents, subsidiaries, joint ventures, " +
            "employees and third party service providers), harmless from all claims, demands and damages (actual and consequential) of every kind and nature, known or unknown including reasonable attorney’s fees, arising out of a breach of your " +
            "representations and warranties set forth above, or your violation of any law or the rights of a third party or your use of the App." + System.getProperty("line.separator") + System.getProperty("line.separator") + "EXPORT RESTRICTIONS" +
            System.getProperty("line.separator") + System.getProperty("line.separator") + "You shall not access or export the App and any underlying technology outside of the United States or permit use of the App by any foreign entity or “Foreign Person“ " +
            "as defined in the U.S. Government Regulations, including without limitation, anyone who is not a citizen, national or lawful permanent resident of the United States. You represent and warrant that you are not a “Foreign Person“ or under the control of a “Foreign Person.“"
            + System.getProperty("line.separator") + System.getProperty("line.separator") + "MISCELLANEOUS" + System.getProperty("line.separator") + System.getProperty("line.separator")
            + "These Terms represent the entire agreement among you and Contoso regarding your access to the App and with the exception of an applicable Employee Agreement, the Privacy Policy and any applicable Policies supersedes any and all prior agreements and " +
            "understandings regarding such subjectmatter. These Terms shall be construed in accordance with, and any disputes that may arise hereunder shall be governed by, the laws of the Commonwealth of Massachusetts, " +
            "without reference to its conflict of laws principles. You agree to submit to jurisdiction in Massachusetts and further agree that any cause of action arising under these Terms may be brought in a court in " +
            "Boston, Suffolk County, Massachusetts, and you hereby accept and submit to the personal jurisdiction of these courts with respect to any legal actions, suits or proceedings arising out of these Terms." + System.getProperty("line.separator") +
            System.getProperty("line.separator") + System.getProperty("line.separator") + "CONTOSO GROUP NEW HIRE DESTINATION MOBILE APPLICATION PRIVACY DISCLOSURE" + System.getProperty("line.separator") + System.getProperty("line.separator")
            + "The Contoso Group New Hire Destination mobile application (the “App”) is hosted for Contoso Holdings Inc. (“Contoso”) by Northwind Software Inc. (“Northwind”)." + System.getProperty("line.separator")
            + System.getProperty("line.separator") + "You understand that your use of the App and the information you enter through the App is subject to the Contoso Group InternHub Mobile Application Terms and Conditions "
            + "and the Corporate Employee Personal Information Privacy Notice & Policy." + System.getProperty("line.separator") + System.getProperty("line.separator") + "All information, including but not " +
            "limited to personal data and content submitted by you, or otherwise provided through the App about you, is available to Contoso and all other users of the App. In addition, technical and navigational " +
            "information such as your IP address and device type, your use of features within the App, " +
            "and the time and date on which you visited the App is available to Contoso. Such information may be used for, but not limited to, monitoring the use of the app, its performance and usefulness for employees."
            + System.getProperty("line.separator") + System.getProperty("line.separator") + "For more complete information on how Contoso collects, uses, handles, protects and shares your personal information please review the Corporate Employee " +
            "Personal Information Privacy Notice & Policy.";

    /**
     * Returns a new fragment on every call; no Bundle is passed to setArguments, so the instance
     * carries no arguments.
     */
    public static TandCActivity newInstance(String title) {
        TandCActivity frag = new TandCActivity();
        return frag;
    }

    /**
     * Builds the whole screen by hand and never uses the inflater or the container. getActivity()
     * is dereferenced throughout, so this must only run while the fragment is attached, which
     * holds during the normal view-creation callback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Display density, used to convert dp values to pixels. For example, 10 dp becomes 20 px
        // at density 2.0 and 15 px at density 1.5; at density 0.75 the int cast truncates 7.5 to
        // 7.
        float scale = getActivity().getResources().getDisplayMetrics().density;

        this.rootLayout = new RelativeLayout(getActivity());
        // The root takes a fixed id from resources, while every child below takes a generated id.
        this.rootLayout.setId(R.id.Root_View);
        // ARGB literal with alpha FF, so the grey background is fully opaque.
        this.rootLayout.setBackgroundColor(0xFFE1E1E1);

        // The root fills its parent in both directions.
        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.rootLayout.setLayoutParams(rootLayoutParams);


        this.tacLabel = new TextView(getActivity());
        this.tacLabel.setText("Terms and Conditions");
        // Centres the heading text horizontally and vertically within its own bounds.
        this.tacLabel.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        // Passing a null typeface with BOLD selects the default font family in its bold style.
        this.tacLabel.setTypeface(null, Typeface.BOLD);
        // Size is given in sp, so it follows the user's font-size setting as well as the screen
        // density.
        this.tacLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // A unique id is needed because the scroll view's BELOW rule refers to the heading by id;
        // View.generateViewId needs API 17 or later.
        this.tacLabel.setId(View.generateViewId());
        // Computed once and reused: as top and bottom padding on the heading and as left and right
        // padding on the body text.
        int padding = (int) (10 * scale);
        this.tacLabel.setPadding(0, padding, 0, padding);

        RelativeLayout buttonContainer = new RelativeLayout(getActivity());
        buttonContainer.setId(View.generateViewId());
        // A LinearLayout defaults to horizontal orientation, so the two buttons sit side by side.
        LinearLayout buttonLayout = new LinearLayout(getActivity());
        buttonLayout.setId(View.generateViewId());

        this.acceptButton = new Button(getActivity());
        this.acceptButton.setText("Accept");
        this.acceptButton.setId(View.generateViewId());
        // The handler fields are set by instance initializers when the object is constructed, so
        // they are already non-null here even though they are declared further down.
        this.acceptButton.setOnClickListener(acceptHandler);
        this.rejectButton = new Button(getActivity());
        this.rejectButton.setText("Reject");
        this.rejectButton.setId(View.generateViewId());
        this.rejectButton.setOnClickListener(rejectHandler);

        // A ScrollView accepts only one direct child; tacText fills that slot, and its height can
        // exceed the visible area.
        this.scrollView = new ScrollView(getActivity());
        this.scrollView.setId(View.generateViewId());
        this.tacText = new TextView(getActivity());
        // The whole legal string goes into a single TextView; scrolling comes from the enclosing
        // ScrollView, not from the TextView.
        this.tacText.setText(this.termsAndConditionsText);
        this.tacText.setId(View.generateViewId());
        // Opaque background that sets the text area apart from the grey root.
        this.tacText.setBackgroundColor(0xFFFFFFE1);
        // Only horizontal padding is applied, so the text begins right at the top of the scroll
        // area.
        this.tacText.setPadding(padding, 0, padding, 0);


        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the heading to the top; the scroll view is then placed relative to it.
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.tacLabel.setLayoutParams(labelParams);


        // MATCH_PARENT height combined with the ABOVE and BELOW rules makes the scroll view fill
        // exactly the space between the heading and the button row, instead of covering them.
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        contentLayoutParams.addRule(RelativeLayout.ABOVE, buttonContainer.getId());
        contentLayoutParams.addRule(RelativeLayout.BELOW, this.tacLabel.getId());
        this.scrollView.setLayoutParams(contentLayoutParams);
        // Both dimensions are MATCH_PARENT, so the text spans the scroll view's width.
        RelativeLayout.LayoutParams tacTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.tacText.setLayoutParams(tacTextParams);

        // Bottom-aligned, and its height wraps the buttons, so the row takes only the space it
        // needs and leaves the rest to the scroll view.
        RelativeLayout.LayoutParams buttonContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonContainer.setLayoutParams(buttonContainerParams);

        // The button row spans the full width of its container.
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        buttonLayout.setLayoutParams(buttonLayoutParams);

        // Equal weights with MATCH_PARENT widths split the row evenly. On a 1080 px row, each
        // button first measures 1080, for a total of 2160. The remaining space is 1080 − 2160 =
        // −1080, and each button gets half of it, so each ends at 1080 − 540 = 540 px.
        LinearLayout.LayoutParams acceptButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
        this.acceptButton.setLayoutParams(acceptButtonParams);
        // Same weight as the accept button; changing only one of the two weights would make the
        // widths unequal.
        LinearLayout.LayoutParams rejectButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
        this.rejectButton.setLayoutParams(rejectButtonParams);

        // RelativeLayout places children by their rules, not by the order they are added, so this
        // order only sets drawing order. The button container is added last and draws on top.
        this.rootLayout.addView(this.tacLabel);
        // The text is placed inside the scroll view before the scroll view joins the root; either
        // order yields the same tree.
        this.scrollView.addView(this.tacText);
        this.rootLayout.addView(this.scrollView);
        buttonLayout.addView(this.acceptButton);
        buttonLayout.addView(this.rejectButton);
        buttonContainer.addView(buttonLayout);
        this.rootLayout.addView(buttonContainer);
        // Hides the host's framework action bar each time this view is built. This needs a theme
        // that supplies one, since the returned bar is used without a null check.
        getActivity().getActionBar().hide();
        return this.rootLayout;
    }

    /**
     * Accepting the terms moves to the change-password step by replacing this fragment through the
     * host.
     */
    View.OnClickListener acceptHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A new ChangePasswordActivity fragment is created on each click. The cast on the next
            // line throws ClassCastException if the host is not a ParentActivity.
            ChangePasswordActivity changePasswordFragment = new ChangePasswordActivity();
            ((ParentActivity) getActivity()).switchToFragment(changePasswordFragment, true);
        }
    };

    /**
     * Rejecting the terms sends the user back to the login screen through the same host call.
     */
    View.OnClickListener rejectHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A new LoginActivity fragment is created on each click, so any earlier login state is
            // not reused from this path. The host must again be a ParentActivity.
            LoginActivity loginFragment = new LoginActivity();
            ((ParentActivity) getActivity()).switchToFragment(loginFragment, true);
        }
    };
}
