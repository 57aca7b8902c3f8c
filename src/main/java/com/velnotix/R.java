package com.velnotix;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static final int changelog_close = 2131820630;
        public static final int dmi_byvejr = 2131820689;
        public static final int giv_positiv_feedback = 2131820750;
        public static final int ok = 2131820963;
        public static final int send_email = 2131821028;
        public static final int send_forslag = 2131821029;
        public static final int title_changelog = 2131821088;
        public static final int velkommen = 2131821124;
        public static final int versions_historie = 2131821125;
    }

    public static final class style {
        private style() {}
        public static final int AppBaseTheme = 2131886087;
        public static final int AppTheme = 2131886088;
    }

    public static final class xml {
        private xml() {}
        public static final int changelog = 2132017153;
    }
}
