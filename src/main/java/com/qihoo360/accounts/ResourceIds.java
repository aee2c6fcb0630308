/*
 * Mirrors the resource ids of this package's R class under nested classes, one per resource kind:
 * view ids, layouts, strings, colors, an animation, a style, a dimension and styleable data. Each
 * constant is a static field read from the matching R field when its nested class is initialized,
 * and each keeps its R name character for character, so ResourceIds.ResLayout.x and R.layout.x
 * hold the same id. The nested classes hold nothing beyond these fields and need no instance. A
 * resource renamed or removed in R stops this file compiling at the line that names it, which
 * keeps the lists in step.
 */
package com.qihoo360.accounts;

/**
 * The resource ids of the account screens, by kind.
 */
public final class ResourceIds {

    /**
     * 78 view ids, sorted by name. A lookup with one of them finds a view only in a layout that
     * declares that id, which nothing in this class checks.
     */
    public static final class ResId {
        /**
         * Five ids with the add_accounts_dialog_error prefix, named for the two buttons, the
         * message text, the title icon and the title text of one view tree.
         */
        public static final int add_accounts_dialog_error_cancel_btn = R.id.add_accounts_dialog_error_cancel_btn;
        public static final int add_accounts_dialog_error_message_text = R.id.add_accounts_dialog_error_message_text;
        public static final int add_accounts_dialog_error_ok_btn = R.id.add_accounts_dialog_error_ok_btn;
        public static final int add_accounts_dialog_error_title_icon = R.id.add_accounts_dialog_error_title_icon;
        public static final int add_accounts_dialog_error_title_text = R.id.add_accounts_dialog_error_title_text;
        /**
         * The only id here without a prefix naming a screen or dialog; as an int it carries no
         * record of which layout uses it, so its reach can only be found by searching for both
         * R.id.container and ResId.container.
         */
        public static final int container = R.id.container;
        /**
         * Three dialog_rotate ids: an image, a layout and a text. The rotate animation id sits in
         * ResAnim, not here, since each nested class holds a single resource kind.
         */
        public static final int dialog_rotate_image = R.id.dialog_rotate_image;
        public static final int dialog_rotate_layout = R.id.dialog_rotate_layout;
        public static final int dialog_rotate_text = R.id.dialog_rotate_text;
        /**
         * The login_ ids: captcha image, layout and text, login_click, the two delete ids,
         * login_other_bt, login_password, login_qaet_account and login_show_password; each value
         * is whatever R.id assigns.
         */
        public static final int login_captcha_imageView = R.id.login_captcha_imageView;
        public static final int login_captcha_layout = R.id.login_captcha_layout;
        public static final int login_captcha_text = R.id.login_captcha_text;
        public static final int login_click = R.id.login_click;
        public static final int login_delete_captcha_btn = R.id.login_delete_captcha_btn;
        public static final int login_delete_password = R.id.login_delete_password;
        public static final int login_other_bt = R.id.login_other_bt;
        public static final int login_password = R.id.login_password;
        public static final int login_qaet_account = R.id.login_qaet_account;
        public static final int login_show_password = R.id.login_show_password;
        /**
         * Ids with the qihoo_accounts_ prefix follow: country code and name,
         * qihoo_accounts_have_problem, the account and password layouts of the login and
         * registration screens, and the select-country item, list and show ids.
         */
        public static final int qihoo_accounts_country_code = R.id.qihoo_accounts_country_code;
        public static final int qihoo_accounts_country_name = R.id.qihoo_accounts_country_name;
        public static final int qihoo_accounts_have_problem = R.id.qihoo_accounts_have_problem;
        public static final int qihoo_accounts_login_account_layout = R.id.qihoo_accounts_login_account_layout;
        public static final int qihoo_accounts_login_oversea = R.id.qihoo_accounts_login_oversea;
        public static final int qihoo_accounts_login_psw_layout = R.id.qihoo_accounts_login_psw_layout;
        public static final int qihoo_accounts_reg_down_sms_phone_layout = R.id.qihoo_accounts_reg_down_sms_phone_layout;
        public static final int qihoo_accounts_reg_down_sms_psw_layout = R.id.qihoo_accounts_reg_down_sms_psw_layout;
        public static final int qihoo_accounts_reg_email_account_layout = R.id.qihoo_accounts_reg_email_account_layout;
        public static final int qihoo_accounts_reg_email_psw_layout = R.id.qihoo_accounts_reg_email_psw_layout;
        public static final int qihoo_accounts_select_country_item_view = R.id.qihoo_accounts_select_country_item_view;
        public static final int qihoo_accounts_select_country_list = R.id.qihoo_accounts_select_country_list;
        public static final int qihoo_accounts_select_country_show = R.id.qihoo_accounts_select_country_show;
        /**
         * Three top-bar ids; being ordinary R.id values, the same id is shared by every layout
         * that declares it, so one constant can match a view on several screens.
         */
        public static final int qihoo_accounts_top_back = R.id.qihoo_accounts_top_back;
        public static final int qihoo_accounts_top_right = R.id.qihoo_accounts_top_right;
        public static final int qihoo_accounts_top_title = R.id.qihoo_accounts_top_title;
        /**
         * register_bt and register_phone_button stand apart from the captcha, down_sms and email
         * ids between them only because the list is sorted by name.
         */
        public static final int register_bt = R.id.register_bt;
        /**
         * These names, like register_dowm_delete_captcha_btn below, are copied from R as they
         * stand, since the right-hand side must name an existing R field or the class does not
         * compile.
         */
        public static final int register_captcha_down_sms_imageView = R.id.register_captcha_down_sms_imageView;
        public static final int register_captcha_down_sms_text = R.id.register_captcha_down_sms_text;
        public static final int register_captcha_layout = R.id.register_captcha_layout;
        public static final int register_dowm_delete_captcha_btn = R.id.register_dowm_delete_captcha_btn;
        /**
         * Eight ids with the register_down_sms prefix, from register_down_sms_auto_read_lisence
         * through register_down_sms_tel_text.
         */
        public static final int register_down_sms_auto_read_lisence = R.id.register_down_sms_auto_read_lisence;
        public static final int register_down_sms_delete_password = R.id.register_down_sms_delete_password;
        public static final int register_down_sms_delete_tel = R.id.register_down_sms_delete_tel;
        public static final int register_down_sms_license = R.id.register_down_sms_license;
        public static final int register_down_sms_password_text = R.id.register_down_sms_password_text;
        public static final int register_down_sms_reg = R.id.register_down_sms_reg;
        public static final int register_down_sms_show_password = R.id.register_down_sms_show_password;
        public static final int register_down_sms_tel_text = R.id.register_down_sms_tel_text;
        /**
         * Thirteen ids with the register_email prefix, from register_email_addr through
         * register_email_submit.
         */
        public static final int register_email_addr = R.id.register_email_addr;
        public static final int register_email_auto_read_lisence = R.id.register_email_auto_read_lisence;
        public static final int register_email_button = R.id.register_email_button;
        public static final int register_email_captcha_imageView = R.id.register_email_captcha_imageView;
        public static final int register_email_captcha_layout = R.id.register_email_captcha_layout;
        public static final int register_email_captcha_text = R.id.register_email_captcha_text;
        public static final int register_email_click = R.id.register_email_click;
        public static final int register_email_delete_captcha_btn = R.id.register_email_delete_captcha_btn;
        public static final int register_email_delete_password = R.id.register_email_delete_password;
        public static final int register_email_license = R.id.register_email_license;
        public static final int register_email_password = R.id.register_email_password;
        public static final int register_email_show_password = R.id.register_email_show_password;
        public static final int register_email_submit = R.id.register_email_submit;
        public static final int register_phone_button = R.id.register_phone_button;
        public static final int register_qaet_account = R.id.register_qaet_account;
        public static final int select_account_list = R.id.select_account_list;
        public static final int select_item_username_textview = R.id.select_item_username_textview;
        /**
         * Thirteen sms_verify ids close the list: the captcha step's delete, phone, send and text
         * ids, the login captcha image, layout and text, the login click, delete button and mobile
         * text, sms_verify_protocal and sms_verify_send_click.
         */
        public static final int sms_verify_by_mobile_delete_tel = R.id.sms_verify_by_mobile_delete_tel;
        public static final int sms_verify_captcha_delete = R.id.sms_verify_captcha_delete;
        public static final int sms_verify_captcha_phone = R.id.sms_verify_captcha_phone;
        public static final int sms_verify_captcha_send_click = R.id.sms_verify_captcha_send_click;
        public static final int sms_verify_captcha_text = R.id.sms_verify_captcha_text;
        public static final int sms_verify_login_captcha_imageView = R.id.sms_verify_login_captcha_imageView;
        public static final int sms_verify_login_captcha_layout = R.id.sms_verify_login_captcha_layout;
        public static final int sms_verify_login_captcha_text = R.id.sms_verify_login_captcha_text;
        public static final int sms_verify_login_click = R.id.sms_verify_login_click;
        public static final int sms_verify_login_delete_captcha_btn = R.id.sms_verify_login_delete_captcha_btn;
        public static final int sms_verify_login_mobile_text = R.id.sms_verify_login_mobile_text;
        public static final int sms_verify_protocal = R.id.sms_verify_protocal;
        public static final int sms_verify_send_click = R.id.sms_verify_send_click;
    }

    /**
     * 18 layout ids, all with the qihoo_accounts_ prefix and named as in R.layout.
     */
    public static final class ResLayout {
        public static final int qihoo_accounts_add_account_activity = R.layout.qihoo_accounts_add_account_activity;
        public static final int qihoo_accounts_country_item_view = R.layout.qihoo_accounts_country_item_view;
        /**
         * Two dialog layouts whose names differ only by _do_error and _doing; a swap between them
         * still compiles, so the name is the only guard.
         */
        public static final int qihoo_accounts_dialog_do_error = R.layout.qihoo_accounts_dialog_do_error;
        public static final int qihoo_accounts_dialog_doing = R.layout.qihoo_accounts_dialog_doing;
        public static final int qihoo_accounts_findpwd_mobile_captcha_view = R.layout.qihoo_accounts_findpwd_mobile_captcha_view;
        public static final int qihoo_accounts_findpwd_mobile_view = R.layout.qihoo_accounts_findpwd_mobile_view;
        /**
         * Mainland and oversea login layouts are separate resources, so a change to one leaves the
         * other as it was.
         */
        public static final int qihoo_accounts_mainland_login_view = R.layout.qihoo_accounts_mainland_login_view;
        public static final int qihoo_accounts_oversea_login_view = R.layout.qihoo_accounts_oversea_login_view;
        /**
         * Five register layouts: register_down_sms_captcha_view, register_down_sms_view,
         * register_email_active_view, register_email_view and register_up_sms_view.
         */
        public static final int qihoo_accounts_register_down_sms_captcha_view = R.layout.qihoo_accounts_register_down_sms_captcha_view;
        public static final int qihoo_accounts_register_down_sms_view = R.layout.qihoo_accounts_register_down_sms_view;
        public static final int qihoo_accounts_register_email_active_view = R.layout.qihoo_accounts_register_email_active_view;
        public static final int qihoo_accounts_register_email_view = R.layout.qihoo_accounts_register_email_view;
        public static final int qihoo_accounts_register_up_sms_view = R.layout.qihoo_accounts_register_up_sms_view;
        public static final int qihoo_accounts_select_account_activity = R.layout.qihoo_accounts_select_account_activity;
        public static final int qihoo_accounts_select_account_item = R.layout.qihoo_accounts_select_account_item;
        public static final int qihoo_accounts_select_countries_view = R.layout.qihoo_accounts_select_countries_view;
        public static final int qihoo_accounts_sms_verify_login_view = R.layout.qihoo_accounts_sms_verify_login_view;
        public static final int qihoo_accounts_sms_verify_send_code_view = R.layout.qihoo_accounts_sms_verify_send_code_view;
    }

    /**
     * 80 string ids; a caller turns one into text with Context.getString or Resources.getString,
     * which picks the translation for the current locale.
     */
    public static final class ResString {
        /**
         * language and quc_lang are the only two string ids without the qihoo_accounts_ prefix;
         * their text is whatever the string resources hold for the active locale.
         */
        public static final int language = R.string.language;
        /**
         * Seven dialog_doing texts, one per action in their names: commit, get_country_list,
         * loading, login, register, send and send_again.
         */
        public static final int qihoo_accounts_dialog_doing_commit = R.string.qihoo_accounts_dialog_doing_commit;
        public static final int qihoo_accounts_dialog_doing_get_country_list = R.string.qihoo_accounts_dialog_doing_get_country_list;
        public static final int qihoo_accounts_dialog_doing_loading = R.string.qihoo_accounts_dialog_doing_loading;
        public static final int qihoo_accounts_dialog_doing_login = R.string.qihoo_accounts_dialog_doing_login;
        public static final int qihoo_accounts_dialog_doing_register = R.string.qihoo_accounts_dialog_doing_register;
        public static final int qihoo_accounts_dialog_doing_send = R.string.qihoo_accounts_dialog_doing_send;
        public static final int qihoo_accounts_dialog_doing_send_again = R.string.qihoo_accounts_dialog_doing_send_again;
        /**
         * The dialog_error strings, from active_title through up_reg_cannot_send, cover titles,
         * button labels and messages; the ids are plain ints and carry no argument count, so any
         * format placeholders live only in the string resources.
         */
        public static final int qihoo_accounts_dialog_error_active_title = R.string.qihoo_accounts_dialog_error_active_title;
        public static final int qihoo_accounts_dialog_error_bad_data = R.string.qihoo_accounts_dialog_error_bad_data;
        public static final int qihoo_accounts_dialog_error_btn_cancel = R.string.qihoo_accounts_dialog_error_btn_cancel;
        public static final int qihoo_accounts_dialog_error_btn_cancel_active = R.string.qihoo_accounts_dialog_error_btn_cancel_active;
        public static final int qihoo_accounts_dialog_error_btn_cancel_login_active = R.string.qihoo_accounts_dialog_error_btn_cancel_login_active;
        public static final int qihoo_accounts_dialog_error_btn_cancel_reg = R.string.qihoo_accounts_dialog_error_btn_cancel_reg;
        public static final int qihoo_accounts_dialog_error_btn_confirm_active = R.string.qihoo_accounts_dialog_error_btn_confirm_active;
        public static final int qihoo_accounts_dialog_error_btn_confirm_login_active = R.string.qihoo_accounts_dialog_error_btn_confirm_login_active;
        public static final int qihoo_accounts_dialog_error_btn_confirm_reg = R.string.qihoo_accounts_dialog_error_btn_confirm_reg;
        public static final int qihoo_accounts_dialog_error_btn_get_dynamic_pwd = R.string.qihoo_accounts_dialog_error_btn_get_dynamic_pwd;
        public static final int qihoo_accounts_dialog_error_connect_timeout = R.string.qihoo_accounts_dialog_error_connect_timeout;
        public static final int qihoo_accounts_dialog_error_empty_captcha = R.string.qihoo_accounts_dialog_error_empty_captcha;
        public static final int qihoo_accounts_dialog_error_http_error = R.string.qihoo_accounts_dialog_error_http_error;
        public static final int qihoo_accounts_dialog_error_login_title = R.string.qihoo_accounts_dialog_error_login_title;
        public static final int qihoo_accounts_dialog_error_message_active = R.string.qihoo_accounts_dialog_error_message_active;
        public static final int qihoo_accounts_dialog_error_message_default = R.string.qihoo_accounts_dialog_error_message_default;
        public static final int qihoo_accounts_dialog_error_no_captcha = R.string.qihoo_accounts_dialog_error_no_captcha;
        public static final int qihoo_accounts_dialog_error_no_network = R.string.qihoo_accounts_dialog_error_no_network;
        public static final int qihoo_accounts_dialog_error_out_of_valid_time = R.string.qihoo_accounts_dialog_error_out_of_valid_time;
        /**
         * Names ending _first and _last come in pairs; here two _first strings, for e-mail and for
         * mobile, share the single reg_message_default_last. This class holds only the ids;
         * nothing here joins their texts.
         */
        public static final int qihoo_accounts_dialog_error_reg_email_message_default_first = R.string.qihoo_accounts_dialog_error_reg_email_message_default_first;
        public static final int qihoo_accounts_dialog_error_reg_message_default_last = R.string.qihoo_accounts_dialog_error_reg_message_default_last;
        public static final int qihoo_accounts_dialog_error_reg_mobile_message_default_first = R.string.qihoo_accounts_dialog_error_reg_mobile_message_default_first;
        public static final int qihoo_accounts_dialog_error_reg_title = R.string.qihoo_accounts_dialog_error_reg_title;
        public static final int qihoo_accounts_dialog_error_ssl_exception = R.string.qihoo_accounts_dialog_error_ssl_exception;
        public static final int qihoo_accounts_dialog_error_trans_data = R.string.qihoo_accounts_dialog_error_trans_data;
        public static final int qihoo_accounts_dialog_error_trans_timeout = R.string.qihoo_accounts_dialog_error_trans_timeout;
        public static final int qihoo_accounts_dialog_error_up_reg_cannot_send = R.string.qihoo_accounts_dialog_error_up_reg_cannot_send;
        /**
         * hide_password and show_password are separate strings; swapping them compiles, so only
         * the names keep the two labels apart.
         */
        public static final int qihoo_accounts_hide_password = R.string.qihoo_accounts_hide_password;
        public static final int qihoo_accounts_image_captcha_error = R.string.qihoo_accounts_image_captcha_error;
        public static final int qihoo_accounts_image_captcha_null = R.string.qihoo_accounts_image_captcha_null;
        public static final int qihoo_accounts_login_account_hint = R.string.qihoo_accounts_login_account_hint;
        public static final int qihoo_accounts_login_error_active_email = R.string.qihoo_accounts_login_error_active_email;
        public static final int qihoo_accounts_login_error_captcha = R.string.qihoo_accounts_login_error_captcha;
        public static final int qihoo_accounts_login_forget_password = R.string.qihoo_accounts_login_forget_password;
        public static final int qihoo_accounts_login_oversea_title = R.string.qihoo_accounts_login_oversea_title;
        /**
         * The login_pwd_error pair, like register_down_sms_captcha_send_time further down, follows
         * the same _first and _last naming.
         */
        public static final int qihoo_accounts_login_pwd_error_first = R.string.qihoo_accounts_login_pwd_error_first;
        public static final int qihoo_accounts_login_pwd_error_last = R.string.qihoo_accounts_login_pwd_error_last;
        public static final int qihoo_accounts_login_top_title = R.string.qihoo_accounts_login_top_title;
        public static final int qihoo_accounts_oversea_login_account_hint = R.string.qihoo_accounts_oversea_login_account_hint;
        public static final int qihoo_accounts_register_down_sms_captcha_send_click = R.string.qihoo_accounts_register_down_sms_captcha_send_click;
        public static final int qihoo_accounts_register_down_sms_captcha_send_time_first = R.string.qihoo_accounts_register_down_sms_captcha_send_time_first;
        public static final int qihoo_accounts_register_down_sms_captcha_send_time_last = R.string.qihoo_accounts_register_down_sms_captcha_send_time_last;
        public static final int qihoo_accounts_register_email_account_hint = R.string.qihoo_accounts_register_email_account_hint;
        public static final int qihoo_accounts_register_error_license = R.string.qihoo_accounts_register_error_license;
        public static final int qihoo_accounts_select_countrys_top_title = R.string.qihoo_accounts_select_countrys_top_title;
        public static final int qihoo_accounts_show_password = R.string.qihoo_accounts_show_password;
        public static final int qihoo_accounts_sms_cdoe_null = R.string.qihoo_accounts_sms_cdoe_null;
        public static final int qihoo_accounts_sms_verify_login = R.string.qihoo_accounts_sms_verify_login;
        public static final int qihoo_accounts_sms_verify_login_item = R.string.qihoo_accounts_sms_verify_login_item;
        public static final int qihoo_accounts_sms_verify_login_protocal = R.string.qihoo_accounts_sms_verify_login_protocal;
        /**
         * Sixteen valid_ strings: four for e-mail, one for an empty user name, eight for passwords
         * and three for phones; this class does not choose among them.
         */
        public static final int qihoo_accounts_valid_email_error_blankspace = R.string.qihoo_accounts_valid_email_error_blankspace;
        public static final int qihoo_accounts_valid_email_error_no_browser = R.string.qihoo_accounts_valid_email_error_no_browser;
        public static final int qihoo_accounts_valid_email_error_no_email = R.string.qihoo_accounts_valid_email_error_no_email;
        public static final int qihoo_accounts_valid_email_error_null = R.string.qihoo_accounts_valid_email_error_null;
        public static final int qihoo_accounts_valid_login_error_empty_username = R.string.qihoo_accounts_valid_login_error_empty_username;
        public static final int qihoo_accounts_valid_password_error_blankspace = R.string.qihoo_accounts_valid_password_error_blankspace;
        public static final int qihoo_accounts_valid_password_error_chinese = R.string.qihoo_accounts_valid_password_error_chinese;
        public static final int qihoo_accounts_valid_password_error_continuous = R.string.qihoo_accounts_valid_password_error_continuous;
        public static final int qihoo_accounts_valid_password_error_length_long = R.string.qihoo_accounts_valid_password_error_length_long;
        public static final int qihoo_accounts_valid_password_error_length_short = R.string.qihoo_accounts_valid_password_error_length_short;
        public static final int qihoo_accounts_valid_password_error_null = R.string.qihoo_accounts_valid_password_error_null;
        public static final int qihoo_accounts_valid_password_error_samechars = R.string.qihoo_accounts_valid_password_error_samechars;
        public static final int qihoo_accounts_valid_password_error_weak = R.string.qihoo_accounts_valid_password_error_weak;
        public static final int qihoo_accounts_valid_phone_error_blankspace = R.string.qihoo_accounts_valid_phone_error_blankspace;
        public static final int qihoo_accounts_valid_phone_error_no_number = R.string.qihoo_accounts_valid_phone_error_no_number;
        public static final int qihoo_accounts_valid_phone_error_null = R.string.qihoo_accounts_valid_phone_error_null;
        /**
         * Five webview strings, bindmobile, chpwd, findpwd, findpwd_skin and lisence, named as in
         * R.
         */
        public static final int qihoo_accounts_webview_bindmobile = R.string.qihoo_accounts_webview_bindmobile;
        public static final int qihoo_accounts_webview_chpwd = R.string.qihoo_accounts_webview_chpwd;
        public static final int qihoo_accounts_webview_findpwd = R.string.qihoo_accounts_webview_findpwd;
        public static final int qihoo_accounts_webview_findpwd_skin = R.string.qihoo_accounts_webview_findpwd_skin;
        public static final int qihoo_accounts_webview_lisence = R.string.qihoo_accounts_webview_lisence;
        public static final int quc_lang = R.string.quc_lang;
    }

    /**
     * Three color ids; an id is not a color value and must be resolved through Resources.getColor.
     */
    public static final class ResColor {
        public static final int qihoo_accounts_black = R.color.qihoo_accounts_black;
        public static final int qihoo_accounts_dialog_account_color = R.color.qihoo_accounts_dialog_account_color;
        public static final int qihoo_accounts_green = R.color.qihoo_accounts_green;
    }

    /**
     * One animation id, loaded with AnimationUtils.loadAnimation before it can run on a view.
     */
    public static final class ResAnim {
        public static final int qihoo_accounts_logining_rotate = R.anim.qihoo_accounts_logining_rotate;
    }

    /**
     * One style id, resolved only when passed to an API that takes a style resource.
     */
    public static final class ResStyle {
        public static final int qihoo_accounts_dialog_style = R.style.qihoo_accounts_dialog_style;
    }

    /**
     * A dimension id; Resources.getDimension or getDimensionPixelSize turns it into a size for the
     * current screen density.
     */
    public static final class ResDimen {
        public static final int qihoo_accounts_autocompletetext_dropdown_height = R.dimen.qihoo_accounts_autocompletetext_dropdown_height;
    }

    /**
     * Attribute data for the IcsLinearLayout custom view: one array and three indexes into it.
     */
    public static final class ResStyleable {
        /**
         * Array assignment copies only the reference, so this field is the same int[] object as
         * R.styleable.IcsLinearLayout and a change to its elements shows through both names.
         */
        public static final int[] IcsLinearLayout = R.styleable.IcsLinearLayout;
        /**
         * Each index selects an attribute in the TypedArray that obtainStyledAttributes returns
         * for IcsLinearLayout; a TypedArray getter called with IcsLinearLayout_icsDivider reads
         * icsDivider. The three indexes mean something only with that array.
         */
        public static final int IcsLinearLayout_icsDivider = R.styleable.IcsLinearLayout_icsDivider;
        public static final int IcsLinearLayout_icsDividerPadding = R.styleable.IcsLinearLayout_icsDividerPadding;
        public static final int IcsLinearLayout_icsShowDividers = R.styleable.IcsLinearLayout_icsShowDividers;
    }
}
