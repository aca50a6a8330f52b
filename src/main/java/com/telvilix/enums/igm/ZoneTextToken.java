/*
 * Turns a compact, caret-separated zone label into display text by mapping each piece to a
 * localized Android string resource. Each enum constant pairs a short key, such as "frtDr" or "A",
 * with an R.string id. The static block indexes every constant by its key in a HashMap.
 * getFromValueString looks a single key up in that map. getZoneName splits a whole label on "^",
 * looks up each piece in turn and joins the resolved strings. The map is filled once during class
 * initialization and is only read afterwards, so callers need nothing but a Context to resolve the
 * resources.
 */
package com.telvilix.enums.igm;

import android.content.Context;

import com.telvilix.R;

import java.util.HashMap;

/**
 * The constants fall into groups: whole words and device or room names, single uppercase and
 * lowercase letters, digits, punctuation, a space, and ordinal and floor forms. Because letters
 * and digits exist as one-character keys, a label can mix word tokens with text spelled out one
 * character per piece. Declaration order matters only to ordinal() and values(); decoding goes
 * through the key map, so where a constant sits in this list does not change how labels decode.
 */
public enum ZoneTextToken
{
    /**
     * The first argument is the key matched against label pieces and the second is the resource
     * displayed for it. Keys are compared with exact, case-sensitive String equality, so "key"
     * finds KEYCHAIN while "Key" or "key " finds nothing and would be dropped by getZoneName.
     */
    KEYCHAIN("key", R.string.keychain),
    TOUCHPAD("pad", R.string.touchpad),
    FRONTDOOR("frtDr", R.string.frontDoor),
    FRONTWINDOW("frtWin", R.string.frontWindow),
    BACKDOOR("bkDr", R.string.backDoor),
    BACKWINDOW("bkWin", R.string.backWindow),
    GARAGEDOOR("grgDr", R.string.garageDoor),
    GARAGEWINDOW("grgWin", R.string.garageWindow),
    MASTERBEDROOM("mstrBr", R.string.masterBedroom),
    MASTERBEDROOMWINDOW("mstrBrWin", R.string.masterBedroomWindow),
    BEDROOM("br", R.string.bedroom),
    BEDROOMWINDOW("brWin", R.string.bedroomWindow),
    GUESTROOM("gstRm", R.string.guestRoom),
    GUESTROOMWINDOW("gstRmWin", R.string.guestRoomWindow),
    CHILDSROOM("chldRm", R.string.childsRoom),
    CHILDSROOMWINDOW("chldRmWin", R.string.childsRoomWindow),
    UTILITYROOM("utRm", R.string.utilityRoom),
    LIVINGROOM("lvgRm", R.string.livingRoom),
    LIVINGROOMWINDOW("lvgRmWin", R.string.livingRoomWindow),
    KITCHEN("kt", R.string.kitchen),
    KITCHENWINDOW("ktWin", R.string.kitchenWindow),
    PORCH("prch", R.string.porch),
    PORCHWINDOW("prchWin", R.string.porchWindow),
    PATIODOOR("patDr", R.string.patioDoor),
    OFFICE("ofc", R.string.office),
    OFFICEWINDOW("ofcWin", R.string.officeWindow),
    DEN("den", R.string.den),
    DENWINDOW("denWin", R.string.denWindow),
    GARAGE("grg", R.string.garage),
    SPECIALCHIME("spclChm", R.string.specialChime),
    BASEMENT("bsmt", R.string.basement),
    BASEMENTWINDOW("bsmntWin", R.string.basementWindow),
    UPSTAIRS("upstr", R.string.upstairs),
    UPSTAIRSWINDOW("upstrWin", R.string.upstairsWindow),
    DOWNSTAIRS("dnstr", R.string.downstairs),
    DOWNSTAIRSWINDOW("dnstrWin", R.string.downstairsWindow),
    HALLWAY("hlwy", R.string.hallway),
    MEDICINECABINET("medCab", R.string.medicineCabinet),
    CLOSET("clst", R.string.closet),
    ATTIC("atc", R.string.attic),
    SYSTEMPANIC("sysPnc", R.string.systemPanic),
    MODULE("mod", R.string.module),
    PHONEMODULE("phnMod", R.string.phoneModule),
    /**
     * One-character letter keys. Uppercase and lowercase letters are separate constants with
     * separate resources because the map lookup distinguishes "A" from "a"; the label piece "A"
     * resolves to R.string.capital_a and "a" to R.string.lower_a.
     */
    CAPITAL_A("A", R.string.capital_a),
    CAPITAL_B("B", R.string.capital_b),
    CAPITAL_C("C", R.string.capital_c),
    CAPITAL_D("D", R.string.capital_d),
    CAPITAL_E("E", R.string.capital_e),
    CAPITAL_F("F", R.string.capital_f),
    CAPITAL_G("G", R.string.capital_g),
    CAPITAL_H("H", R.string.capital_h),
    CAPITAL_I("I", R.string.capital_i),
    CAPITAL_J("J", R.string.capital_j),
    CAPITAL_K("K", R.string.capital_k),
    CAPITAL_L("L", R.string.capital_l),
    CAPITAL_M("M", R.string.capital_m),
    CAPITAL_N("N", R.string.capital_n),
    CAPITAL_O("O", R.string.capital_o),
    CAPITAL_P("P", R.string.capital_p),
    CAPITAL_Q("Q", R.string.capital_q),
    CAPITAL_R("R", R.string.capital_r),
    CAPITAL_S("S", R.string.capital_s),
    CAPITAL_T("T", R.string.capital_t),
    CAPITAL_U("U", R.string.capital_u),
    CAPITAL_V("V", R.string.capital_v),
    CAPITAL_W("W", R.string.capital_w),
    CAPITAL_X("X", R.string.capital_x),
    CAPITAL_Y("Y", R.string.capital_y),
    CAPITAL_Z("Z", R.string.capital_z),
    /**
     * Digit keys hold exactly one character each. A piece is matched whole and never split
     * further, so "12" finds no constant and is dropped, while "1^2" yields the resources for ONE
     * and then TWO.
     */
    ZERO("0", R.string.zero),
    ONE("1", R.string.one),
    TWO("2", R.string.two),
    THREE("3", R.string.three),
    FOUR("4", R.string.four),
    FIVE("5", R.string.five),
    SIX("6", R.string.six),
    SEVEN("7", R.string.seven),
    EIGHT("8", R.string.eight),
    NINE("9", R.string.nine),
    /**
     * Punctuation keys, each a single character; no constant uses "^", and no piece could ever
     * contain one, because getZoneName consumes every caret as a separator.
     */
    RIGHTSLASH("/", R.string.rightslash),
    /**
     * The Java literal "\\" is one backslash character, so this key is one character long and
     * matches a piece consisting of a lone backslash.
     */
    LEFTSLASH("\\", R.string.leftslash),
    EXCLAMATION("!", R.string.exclamation),
    AT("@", R.string.at),
    POUND("#", R.string.pound),
    DOLLAR("$", R.string.dollar),
    PERCENT("%", R.string.percent),
    AMPERSAND("&", R.string.ampersand),
    STAR("*", R.string.star),
    LEFTPAREN("(", R.string.leftparen),
    RIGHTPAREN(")", R.string.rightparen),
    /**
     * The literal "\"" is a single double-quote character, so the key matches a piece made of just
     * that one character.
     */
    DOUBLEQUOTE("\"", R.string.doublequote),
    DASH("-", R.string.dash),
    UNDERSCORE("_", R.string.underscore),
    PLUS("+", R.string.plus),
    EQUAL("=", R.string.equal),
    LEFTBRACE("{", R.string.leftbrace),
    RIGHTBRACE("}", R.string.rightbrace),
    PIPE("|", R.string.pipe),
    PERIOD(".", R.string.period),
    LESSTHAN("<", R.string.lessthan),
    GREATERTHAN(">", R.string.greaterthan),
    QUESTION("?", R.string.question),
    /**
     * getZoneName inserts nothing between pieces, so a gap appears in the output only where this
     * token, or a resource's own text, supplies one; "frtDr^ ^win" produces R.string.frontDoor,
     * then R.string.space, then R.string.window, while "frtDr^win" runs the first and last texts
     * together.
     */
    SPACE(" ", R.string.space),
    LOWER_A("a", R.string.lower_a),
    LOWER_B("b", R.string.lower_b),
    LOWER_C("c", R.string.lower_c),
    LOWER_D("d", R.string.lower_d),
    LOWER_E("e", R.string.lower_e),
    LOWER_F("f", R.string.lower_f),
    LOWER_G("g", R.string.lower_g),
    LOWER_H("h", R.string.lower_h),
    LOWER_I("i", R.string.lower_i),
    LOWER_J("j", R.string.lower_j),
    LOWER_K("k", R.string.lower_k),
    LOWER_L("l", R.string.lower_l),
    LOWER_M("m", R.string.lower_m),
    LOWER_N("n", R.string.lower_n),
    LOWER_O("o", R.string.lower_o),
    LOWER_P("p", R.string.lower_p),
    LOWER_Q("q", R.string.lower_q),
    LOWER_R("r", R.string.lower_r),
    LOWER_S("s", R.string.lower_s),
    LOWER_T("t", R.string.lower_t),
    LOWER_U("u", R.string.lower_u),
    LOWER_V("v", R.string.lower_v),
    LOWER_W("w", R.string.lower_w),
    LOWER_X("x", R.string.lower_x),
    LOWER_Y("y", R.string.lower_y),
    LOWER_Z("z", R.string.lower_z),
    /**
     * More word tokens follow the character tokens; they decode the same way as the words at the
     * top, since lookup depends only on the key string.
     */
    DININGROOM("dngRm", R.string.diningRoom),
    FAMILYROOM("famRm", R.string.familyRoom),
    LAUNDRY("lndry", R.string.laundry),
    SLIDINGDOOR("sldDr", R.string.slidingDoor),
    PATIO("pat", R.string.patio),
    POOL("pool", R.string.pool),
    WINDOW("win", R.string.window),
    DOOR("dr", R.string.door),
    BABY("baby", R.string.baby),
    TOYROOM("tyRm", R.string.toyRoom),
    ROOM("rm", R.string.room),
    BOYS("boys", R.string.boys),
    GIRLS("grls", R.string.girls),
    FIRE("fire", R.string.fire),
    SUNROOM("sunRm", R.string.sunRoom),
    BATHROOM("bathrm", R.string.bathroom),
    SIDEDOOR("sdDr", R.string.sideDoor),
    PENDANT("pndt", R.string.pendant),
    OUTSIDE("outsd", R.string.outside),
    DRIVEWAY("drvwy", R.string.driveway),
    SHOP("shop", R.string.shop),
    MUDROOM("mudRm", R.string.mudRoom),
    NURSERY("nrsry", R.string.nursery),
    LIBRARY("lib", R.string.library),
    SHED("shed", R.string.shed),
    YARD("yard", R.string.yard),
    GUN("gun", R.string.gun),
    HALL("hall", R.string.hall),
    INSIDE("insd", R.string.inside),
    ENTRY("entry", R.string.entry),
    KEYFOB("fob", R.string.keyfob),
    DELAYDOOR("dlyDr", R.string.delayDoor),
    CARBONMONOXIDE("co", R.string.carbonMonoxide),
    MOTIONDETECTOR("motnDet", R.string.motionDetector),
    SMOKEDETECTOR("smokeDet", R.string.smokeDetector),
    GLASSBREAK("glass", R.string.glassBreak),
    WATERSENSOR("wtr", R.string.waterSensor),
    FREEZESENSOR("frz", R.string.freezeSensor),
    MEDICAL("mdcl", R.string.medical),
    DETECTOR("dtctr", R.string.detector),
    SMOKE("smoke", R.string.smoke),
    SENSOR("snsr", R.string.sensor),
    ALARM("alrm", R.string.alarm),
    EMERGENCY("emerg", R.string.emergency),
    PANIC("pnc", R.string.panic),
    MOTION("motn", R.string.motion),
    ALERT("alrt", R.string.alert),
    POLICE("pol", R.string.police),
    SILENTPOLICE("slntPol", R.string.silentPolice),
    TRANSMITTER("xmtr", R.string.transmitter),
    MAIN("main", R.string.main),
    MASTER("mstr", R.string.master),
    NORTH("north", R.string.north),
    SOUTH("south", R.string.south),
    EAST("east", R.string.east),
    WEST("west", R.string.west),
    FRONT("frnt", R.string.front),
    BACK("back", R.string.back),
    REAR("rear", R.string.rear),
    SIDE("side", R.string.side),
    FIRST("frst", R.string.first),
    /**
     * Ordinal keys starting with a digit, "1st" and "2nd", sit beside spelled-out keys such as
     * "frst" and "scnd". Because pieces are matched whole, "1st" resolves to ONEST rather than to
     * ONE followed by letters.
     */
    ONEST("1st", R.string.onest),
    SECOND("scnd", R.string.second),
    TWOND("2nd", R.string.twond),
    THIRD("3rd", R.string.third),
    FOURTH("4th", R.string.fourth),
    FLOOR("flr", R.string.floor),
    /**
     * Combined keys such as "1stFlr" map to one resource of their own; the label "1st^flr" instead
     * yields the ONEST and FLOOR resources concatenated, so the two forms can display differently.
     */
    FIRSTFLOOR("1stFlr", R.string.firstFloor),
    SECONDFLOOR("2ndFlr", R.string.secondFloor),
    THIRDFLOOR("3rdFlr", R.string.thirdFloor);

    /**
     * An R.string id, not text; it is resolved through Context.getString at display time so the
     * string follows the locale active then.
     */
    private final int mStringResourceId;
    /**
     * The key that label pieces are matched against; it is also the key this constant is stored
     * under in sValueMap.
     */
    private final String mValueString;
    /**
     * Key-to-constant index for decoding. It is written only inside the static block, and the JVM
     * finishes class initialization before any other thread can use the class, so later concurrent
     * reads of this HashMap see the complete contents.
     */
    private static final HashMap<String, ZoneTextToken> sValueMap = new HashMap<>();
    /**
     * Registration happens here instead of in the constructor because an enum constructor may not
     * touch a non-constant static field, and the constants are created before sValueMap's
     * initializer runs. There is one put per constant, in declaration order. A new constant
     * without a put here is unreachable by key: getFromValueString returns null for it and
     * getZoneName silently drops it. If two constants ever shared a key, the later put would
     * replace the earlier entry.
     */
    static
    {
        sValueMap.put(ZoneTextToken.KEYCHAIN.getValueString(), ZoneTextToken.KEYCHAIN);
        sValueMap.put(ZoneTextToken.TOUCHPAD.getValueString(), ZoneTextToken.TOUCHPAD);
        sValueMap.put(ZoneTextToken.FRONTDOOR.getValueString(), ZoneTextToken.FRONTDOOR);
        sValueMap.put(ZoneTextToken.FRONTWINDOW.getValueString(), ZoneTextToken.FRONTWINDOW);
        sValueMap.put(ZoneTextToken.BACKDOOR.getValueString(), ZoneTextToken.BACKDOOR);
        sValueMap.put(ZoneTextToken.BACKWINDOW.getValueString(), ZoneTextToken.BACKWINDOW);
        sValueMap.put(ZoneTextToken.GARAGEDOOR.getValueString(), ZoneTextToken.GARAGEDOOR);
        sValueMap.put(ZoneTextToken.GARAGEWINDOW.getValueString(), ZoneTextToken.GARAGEWINDOW);
        sValueMap.put(ZoneTextToken.MASTERBEDROOM.getValueString(), ZoneTextToken.MASTERBEDROOM);
        sValueMap.put(ZoneTextToken.MASTERBEDROOMWINDOW.getValueString(), ZoneTextToken.MASTERBEDROOMWINDOW);
        sValueMap.put(ZoneTextToken.BEDROOM.getValueString(), ZoneTextToken.BEDROOM);
        sValueMap.put(ZoneTextToken.BEDROOMWINDOW.getValueString(), ZoneTextToken.BEDROOMWINDOW);
        sValueMap.put(ZoneTextToken.GUESTROOM.getValueString(), ZoneTextToken.GUESTROOM);
        sValueMap.put(ZoneTextToken.GUESTROOMWINDOW.getValueString(), ZoneTextToken.GUESTROOMWINDOW);
        sValueMap.put(ZoneTextToken.CHILDSROOM.getValueString(), ZoneTextToken.CHILDSROOM);
        sValueMap.put(ZoneTextToken.CHILDSROOMWINDOW.getValueString(), ZoneTextToken.CHILDSROOMWINDOW);
        sValueMap.put(ZoneTextToken.UTILITYROOM.getValueString(), ZoneTextToken.UTILITYROOM);
        sValueMap.put(ZoneTextToken.LIVINGROOM.getValueString(), ZoneTextToken.LIVINGROOM);
        sValueMap.put(ZoneTextToken.LIVINGROOMWINDOW.getValueString(), ZoneTextToken.LIVINGROOMWINDOW);
        sValueMap.put(ZoneTextToken.KITCHEN.getValueString(), ZoneTextToken.KITCHEN);
        sValueMap.put(ZoneTextToken.KITCHENWINDOW.getValueString(), ZoneTextToken.KITCHENWINDOW);
        sValueMap.put(ZoneTextToken.PORCH.getValueString(), ZoneTextToken.PORCH);
        sValueMap.put(ZoneTextToken.PORCHWINDOW.getValueString(), ZoneTextToken.PORCHWINDOW);
        sValueMap.put(ZoneTextToken.PATIODOOR.getValueString(), ZoneTextToken.PATIODOOR);
        sValueMap.put(ZoneTextToken.OFFICE.getValueString(), ZoneTextToken.OFFICE);
        sValueMap.put(ZoneTextToken.OFFICEWINDOW.getValueString(), ZoneTextToken.OFFICEWINDOW);
        sValueMap.put(ZoneTextToken.DEN.getValueString(), ZoneTextToken.DEN);
        sValueMap.put(ZoneTextToken.DENWINDOW.getValueString(), ZoneTextToken.DENWINDOW);
        sValueMap.put(ZoneTextToken.GARAGE.getValueString(), ZoneTextToken.GARAGE);
        sValueMap.put(ZoneTextToken.SPECIALCHIME.getValueString(), ZoneTextToken.SPECIALCHIME);
        sValueMap.put(ZoneTextToken.BASEMENT.getValueString(), ZoneTextToken.BASEMENT);
        sValueMap.put(ZoneTextToken.BASEMENTWINDOW.getValueString(), ZoneTextToken.BASEMENTWINDOW);
        sValueMap.put(ZoneTextToken.UPSTAIRS.getValueString(), ZoneTextToken.UPSTAIRS);
        sValueMap.put(ZoneTextToken.UPSTAIRSWINDOW.getValueString(), ZoneTextToken.UPSTAIRSWINDOW);
        sValueMap.put(ZoneTextToken.DOWNSTAIRS.getValueString(), ZoneTextToken.DOWNSTAIRS);
        sValueMap.put(ZoneTextToken.DOWNSTAIRSWINDOW.getValueString(), ZoneTextToken.DOWNSTAIRSWINDOW);
        sValueMap.put(ZoneTextToken.HALLWAY.getValueString(), ZoneTextToken.HALLWAY);
        sValueMap.put(ZoneTextToken.MEDICINECABINET.getValueString(), ZoneTextToken.MEDICINECABINET);
        sValueMap.put(ZoneTextToken.CLOSET.getValueString(), ZoneTextToken.CLOSET);
        sValueMap.put(ZoneTextToken.ATTIC.getValueString(), ZoneTextToken.ATTIC);
        sValueMap.put(ZoneTextToken.SYSTEMPANIC.getValueString(), ZoneTextToken.SYSTEMPANIC);
        sValueMap.put(ZoneTextToken.MODULE.getValueString(), ZoneTextToken.MODULE);
        sValueMap.put(ZoneTextToken.PHONEMODULE.getValueString(), ZoneTextToken.PHONEMODULE);
        sValueMap.put(ZoneTextToken.CAPITAL_A.getValueString(), ZoneTextToken.CAPITAL_A);
        sValueMap.put(ZoneTextToken.CAPITAL_B.getValueString(), ZoneTextToken.CAPITAL_B);
        sValueMap.put(ZoneTextToken.CAPITAL_C.getValueString(), ZoneTextToken.CAPITAL_C);
        sValueMap.put(ZoneTextToken.CAPITAL_D.getValueString(), ZoneTextToken.CAPITAL_D);
        sValueMap.put(ZoneTextToken.CAPITAL_E.getValueString(), ZoneTextToken.CAPITAL_E);
        sValueMap.put(ZoneTextToken.CAPITAL_F.getValueString(), ZoneTextToken.CAPITAL_F);
        sValueMap.put(ZoneTextToken.CAPITAL_G.getValueString(), ZoneTextToken.CAPITAL_G);
        sValueMap.put(ZoneTextToken.CAPITAL_H.getValueString(), ZoneTextToken.CAPITAL_H);
        sValueMap.put(ZoneTextToken.CAPITAL_I.getValueString(), ZoneTextToken.CAPITAL_I);
        sValueMap.put(ZoneTextToken.CAPITAL_J.getValueString(), ZoneTextToken.CAPITAL_J);
        sValueMap.put(ZoneTextToken.CAPITAL_K.getValueString(), ZoneTextToken.CAPITAL_K);
        sValueMap.put(ZoneTextToken.CAPITAL_L.getValueString(), ZoneTextToken.CAPITAL_L);
        sValueMap.put(ZoneTextToken.CAPITAL_M.getValueString(), ZoneTextToken.CAPITAL_M);
        sValueMap.put(ZoneTextToken.CAPITAL_N.getValueString(), ZoneTextToken.CAPITAL_N);
        sValueMap.put(ZoneTextToken.CAPITAL_O.getValueString(), ZoneTextToken.CAPITAL_O);
        sValueMap.put(ZoneTextToken.CAPITAL_P.getValueString(), ZoneTextToken.CAPITAL_P);
        sValueMap.put(ZoneTextToken.CAPITAL_Q.getValueString(), ZoneTextToken.CAPITAL_Q);
        sValueMap.put(ZoneTextToken.CAPITAL_R.getValueString(), ZoneTextToken.CAPITAL_R);
        sValueMap.put(ZoneTextToken.CAPITAL_S.getValueString(), ZoneTextToken.CAPITAL_S);
        sValueMap.put(ZoneTextToken.CAPITAL_T.getValueString(), ZoneTextToken.CAPITAL_T);
        sValueMap.put(ZoneTextToken.CAPITAL_U.getValueString(), ZoneTextToken.CAPITAL_U);
        sValueMap.put(ZoneTextToken.CAPITAL_V.getValueString(), ZoneTextToken.CAPITAL_V);
        sValueMap.put(ZoneTextToken.CAPITAL_W.getValueString(), ZoneTextToken.CAPITAL_W);
        sValueMap.put(ZoneTextToken.CAPITAL_X.getValueString(), ZoneTextToken.CAPITAL_X);
        sValueMap.put(ZoneTextToken.CAPITAL_Y.getValueString(), ZoneTextToken.CAPITAL_Y);
        sValueMap.put(ZoneTextToken.CAPITAL_Z.getValueString(), ZoneTextToken.CAPITAL_Z);
        sValueMap.put(ZoneTextToken.ZERO.getValueString(), ZoneTextToken.ZERO);
        sValueMap.put(ZoneTextToken.ONE.getValueString(), ZoneTextToken.ONE);
        sValueMap.put(ZoneTextToken.TWO.getValueString(), ZoneTextToken.TWO);
        sValueMap.put(ZoneTextToken.THREE.getValueString(), ZoneTextToken.THREE);
        sValueMap.put(ZoneTextToken.FOUR.getValueString(), ZoneTextToken.FOUR);
        sValueMap.put(ZoneTextToken.FIVE.getValueString(), ZoneTextToken.FIVE);
        sValueMap.put(ZoneTextToken.SIX.getValueString(), ZoneTextToken.SIX);
        sValueMap.put(ZoneTextToken.SEVEN.getValueString(), ZoneTextToken.SEVEN);
        sValueMap.put(ZoneTextToken.EIGHT.getValueString(), ZoneTextToken.EIGHT);
        sValueMap.put(ZoneTextToken.NINE.getValueString(), ZoneTextToken.NINE);
        sValueMap.put(ZoneTextToken.RIGHTSLASH.getValueString(), ZoneTextToken.RIGHTSLASH);
        sValueMap.put(ZoneTextToken.LEFTSLASH.getValueString(), ZoneTextToken.LEFTSLASH);
        sValueMap.put(ZoneTextToken.EXCLAMATION.getValueString(), ZoneTextToken.EXCLAMATION);
        sValueMap.put(ZoneTextToken.AT.getValueString(), ZoneTextToken.AT);
        sValueMap.put(ZoneTextToken.POUND.getValueString(), ZoneTextToken.POUND);
        sValueMap.put(ZoneTextToken.DOLLAR.getValueString(), ZoneTextToken.DOLLAR);
        sValueMap.put(ZoneTextToken.PERCENT.getValueString(), ZoneTextToken.PERCENT);
        sValueMap.put(ZoneTextToken.AMPERSAND.getValueString(), ZoneTextToken.AMPERSAND);
        sValueMap.put(ZoneTextToken.STAR.getValueString(), ZoneTextToken.STAR);
        sValueMap.put(ZoneTextToken.LEFTPAREN.getValueString(), ZoneTextToken.LEFTPAREN);
        sValueMap.put(ZoneTextToken.RIGHTPAREN.getValueString(), ZoneTextToken.RIGHTPAREN);
        sValueMap.put(ZoneTextToken.DOUBLEQUOTE.getValueString(), ZoneTextToken.DOUBLEQUOTE);
        sValueMap.put(ZoneTextToken.DASH.getValueString(), ZoneTextToken.DASH);
        sValueMap.put(ZoneTextToken.UNDERSCORE.getValueString(), ZoneTextToken.UNDERSCORE);
        sValueMap.put(ZoneTextToken.PLUS.getValueString(), ZoneTextToken.PLUS);
        sValueMap.put(ZoneTextToken.EQUAL.getValueString(), ZoneTextToken.EQUAL);
        sValueMap.put(ZoneTextToken.LEFTBRACE.getValueString(), ZoneTextToken.LEFTBRACE);
        sValueMap.put(ZoneTextToken.RIGHTBRACE.getValueString(), ZoneTextToken.RIGHTBRACE);
        sValueMap.put(ZoneTextToken.PIPE.getValueString(), ZoneTextToken.PIPE);
        sValueMap.put(ZoneTextToken.PERIOD.getValueString(), ZoneTextToken.PERIOD);
        sValueMap.put(ZoneTextToken.LESSTHAN.getValueString(), ZoneTextToken.LESSTHAN);
        sValueMap.put(ZoneTextToken.GREATERTHAN.getValueString(), ZoneTextToken.GREATERTHAN);
        sValueMap.put(ZoneTextToken.QUESTION.getValueString(), ZoneTextToken.QUESTION);
        sValueMap.put(ZoneTextToken.SPACE.getValueString(), ZoneTextToken.SPACE);
        sValueMap.put(ZoneTextToken.LOWER_A.getValueString(), ZoneTextToken.LOWER_A);
        sValueMap.put(ZoneTextToken.LOWER_B.getValueString(), ZoneTextToken.LOWER_B);
        sValueMap.put(ZoneTextToken.LOWER_C.getValueString(), ZoneTextToken.LOWER_C);
        sValueMap.put(ZoneTextToken.LOWER_D.getValueString(), ZoneTextToken.LOWER_D);
        sValueMap.put(ZoneTextToken.LOWER_E.getValueString(), ZoneTextToken.LOWER_E);
        sValueMap.put(ZoneTextToken.LOWER_F.getValueString(), ZoneTextToken.LOWER_F);
        sValueMap.put(ZoneTextToken.LOWER_G.getValueString(), ZoneTextToken.LOWER_G);
        sValueMap.put(ZoneTextToken.LOWER_H.getValueString(), ZoneTextToken.LOWER_H);
        sValueMap.put(ZoneTextToken.LOWER_I.getValueString(), ZoneTextToken.LOWER_I);
        sValueMap.put(ZoneTextToken.LOWER_J.getValueString(), ZoneTextToken.LOWER_J);
        sValueMap.put(ZoneTextToken.LOWER_K.getValueString(), ZoneTextToken.LOWER_K);
        sValueMap.put(ZoneTextToken.LOWER_L.getValueString(), ZoneTextToken.LOWER_L);
        sValueMap.put(ZoneTextToken.LOWER_M.getValueString(), ZoneTextToken.LOWER_M);
        sValueMap.put(ZoneTextToken.LOWER_N.getValueString(), ZoneTextToken.LOWER_N);
        sValueMap.put(ZoneTextToken.LOWER_O.getValueString(), ZoneTextToken.LOWER_O);
        sValueMap.put(ZoneTextToken.LOWER_P.getValueString(), ZoneTextToken.LOWER_P);
        sValueMap.put(ZoneTextToken.LOWER_Q.getValueString(), ZoneTextToken.LOWER_Q);
        sValueMap.put(ZoneTextToken.LOWER_R.getValueString(), ZoneTextToken.LOWER_R);
        sValueMap.put(ZoneTextToken.LOWER_S.getValueString(), ZoneTextToken.LOWER_S);
        sValueMap.put(ZoneTextToken.LOWER_T.getValueString(), ZoneTextToken.LOWER_T);
        sValueMap.put(ZoneTextToken.LOWER_U.getValueString(), ZoneTextToken.LOWER_U);
        sValueMap.put(ZoneTextToken.LOWER_V.getValueString(), ZoneTextToken.LOWER_V);
        sValueMap.put(ZoneTextToken.LOWER_W.getValueString(), ZoneTextToken.LOWER_W);
        sValueMap.put(ZoneTextToken.LOWER_X.getValueString(), ZoneTextToken.LOWER_X);
        sValueMap.put(ZoneTextToken.LOWER_Y.getValueString(), ZoneTextToken.LOWER_Y);
        sValueMap.put(ZoneTextToken.LOWER_Z.getValueString(), ZoneTextToken.LOWER_Z);
        sValueMap.put(ZoneTextToken.DININGROOM.getValueString(), ZoneTextToken.DININGROOM);
        sValueMap.put(ZoneTextToken.FAMILYROOM.getValueString(), ZoneTextToken.FAMILYROOM);
        sValueMap.put(ZoneTextToken.LAUNDRY.getValueString(), ZoneTextToken.LAUNDRY);
        sValueMap.put(ZoneTextToken.SLIDINGDOOR.getValueString(), ZoneTextToken.SLIDINGDOOR);
        sValueMap.put(ZoneTextToken.PATIO.getValueString(), ZoneTextToken.PATIO);
        sValueMap.put(ZoneTextToken.POOL.getValueString(), ZoneTextToken.POOL);
        sValueMap.put(ZoneTextToken.WINDOW.getValueString(), ZoneTextToken.WINDOW);
        sValueMap.put(ZoneTextToken.DOOR.getValueString(), ZoneTextToken.DOOR);
        sValueMap.put(ZoneTextToken.BABY.getValueString(), ZoneTextToken.BABY);
        sValueMap.put(ZoneTextToken.TOYROOM.getValueString(), ZoneTextToken.TOYROOM);
        sValueMap.put(ZoneTextToken.ROOM.getValueString(), ZoneTextToken.ROOM);
        sValueMap.put(ZoneTextToken.BOYS.getValueString(), ZoneTextToken.BOYS);
        sValueMap.put(ZoneTextToken.GIRLS.getValueString(), ZoneTextToken.GIRLS);
        sValueMap.put(ZoneTextToken.FIRE.getValueString(), ZoneTextToken.FIRE);
        sValueMap.put(ZoneTextToken.SUNROOM.getValueString(), ZoneTextToken.SUNROOM);
        sValueMap.put(ZoneTextToken.BATHROOM.getValueString(), ZoneTextToken.BATHROOM);
        sValueMap.put(ZoneTextToken.SIDEDOOR.getValueString(), ZoneTextToken.SIDEDOOR);
        sValueMap.put(ZoneTextToken.PENDANT.getValueString(), ZoneTextToken.PENDANT);
        sValueMap.put(ZoneTextToken.OUTSIDE.getValueString(), ZoneTextToken.OUTSIDE);
        sValueMap.put(ZoneTextToken.DRIVEWAY.getValueString(), ZoneTextToken.DRIVEWAY);
        sValueMap.put(ZoneTextToken.SHOP.getValueString(), ZoneTextToken.SHOP);
        sValueMap.put(ZoneTextToken.MUDROOM.getValueString(), ZoneTextToken.MUDROOM);
        sValueMap.put(ZoneTextToken.NURSERY.getValueString(), ZoneTextToken.NURSERY);
        sValueMap.put(ZoneTextToken.LIBRARY.getValueString(), ZoneTextToken.LIBRARY);
        sValueMap.put(ZoneTextToken.SHED.getValueString(), ZoneTextToken.SHED);
        sValueMap.put(ZoneTextToken.YARD.getValueString(), ZoneTextToken.YARD);
        sValueMap.put(ZoneTextToken.GUN.getValueString(), ZoneTextToken.GUN);
        sValueMap.put(ZoneTextToken.HALL.getValueString(), ZoneTextToken.HALL);
        sValueMap.put(ZoneTextToken.INSIDE.getValueString(), ZoneTextToken.INSIDE);
        sValueMap.put(ZoneTextToken.ENTRY.getValueString(), ZoneTextToken.ENTRY);
        sValueMap.put(ZoneTextToken.KEYFOB.getValueString(), ZoneTextToken.KEYFOB);
        sValueMap.put(ZoneTextToken.DELAYDOOR.getValueString(), ZoneTextToken.DELAYDOOR);
        sValueMap.put(ZoneTextToken.CARBONMONOXIDE.getValueString(), ZoneTextToken.CARBONMONOXIDE);
        sValueMap.put(ZoneTextToken.MOTIONDETECTOR.getValueString(), ZoneTextToken.MOTIONDETECTOR);
        sValueMap.put(ZoneTextToken.SMOKEDETECTOR.getValueString(), ZoneTextToken.SMOKEDETECTOR);
        sValueMap.put(ZoneTextToken.GLASSBREAK.getValueString(), ZoneTextToken.GLASSBREAK);
        sValueMap.put(ZoneTextToken.WATERSENSOR.getValueString(), ZoneTextToken.WATERSENSOR);
        sValueMap.put(ZoneTextToken.FREEZESENSOR.getValueString(), ZoneTextToken.FREEZESENSOR);
        sValueMap.put(ZoneTextToken.MEDICAL.getValueString(), ZoneTextToken.MEDICAL);
        sValueMap.put(ZoneTextToken.DETECTOR.getValueString(), ZoneTextToken.DETECTOR);
        sValueMap.put(ZoneTextToken.SMOKE.getValueString(), ZoneTextToken.SMOKE);
        sValueMap.put(ZoneTextToken.SENSOR.getValueString(), ZoneTextToken.SENSOR);
        sValueMap.put(ZoneTextToken.ALARM.getValueString(), ZoneTextToken.ALARM);
        sValueMap.put(ZoneTextToken.EMERGENCY.getValueString(), ZoneTextToken.EMERGENCY);
        sValueMap.put(ZoneTextToken.PANIC.getValueString(), ZoneTextToken.PANIC);
        sValueMap.put(ZoneTextToken.MOTION.getValueString(), ZoneTextToken.MOTION);
        sValueMap.put(ZoneTextToken.ALERT.getValueString(), ZoneTextToken.ALERT);
        sValueMap.put(ZoneTextToken.POLICE.getValueString(), ZoneTextToken.POLICE);
        sValueMap.put(ZoneTextToken.SILENTPOLICE.getValueString(), ZoneTextToken.SILENTPOLICE);
        sValueMap.put(ZoneTextToken.TRANSMITTER.getValueString(), ZoneTextToken.TRANSMITTER);
        sValueMap.put(ZoneTextToken.MAIN.getValueString(), ZoneTextToken.MAIN);
        sValueMap.put(ZoneTextToken.MASTER.getValueString(), ZoneTextToken.MASTER);
        sValueMap.put(ZoneTextToken.NORTH.getValueString(), ZoneTextToken.NORTH);
        sValueMap.put(ZoneTextToken.SOUTH.getValueString(), ZoneTextToken.SOUTH);
        sValueMap.put(ZoneTextToken.EAST.getValueString(), ZoneTextToken.EAST);
        sValueMap.put(ZoneTextToken.WEST.getValueString(), ZoneTextToken.WEST);
        sValueMap.put(ZoneTextToken.FRONT.getValueString(), ZoneTextToken.FRONT);
        sValueMap.put(ZoneTextToken.BACK.getValueString(), ZoneTextToken.BACK);
        sValueMap.put(ZoneTextToken.REAR.getValueString(), ZoneTextToken.REAR);
        sValueMap.put(ZoneTextToken.SIDE.getValueString(), ZoneTextToken.SIDE);
        sValueMap.put(ZoneTextToken.FIRST.getValueString(), ZoneTextToken.FIRST);
        sValueMap.put(ZoneTextToken.ONEST.getValueString(), ZoneTextToken.ONEST);
        sValueMap.put(ZoneTextToken.SECOND.getValueString(), ZoneTextToken.SECOND);
        sValueMap.put(ZoneTextToken.TWOND.getValueString(), ZoneTextToken.TWOND);
        sValueMap.put(ZoneTextToken.THIRD.getValueString(), ZoneTextToken.THIRD);
        sValueMap.put(ZoneTextToken.FOURTH.getValueString(), ZoneTextToken.FOURTH);
        sValueMap.put(ZoneTextToken.FLOOR.getValueString(), ZoneTextToken.FLOOR);
        sValueMap.put(ZoneTextToken.FIRSTFLOOR.getValueString(), ZoneTextToken.FIRSTFLOOR);
        sValueMap.put(ZoneTextToken.SECONDFLOOR.getValueString(), ZoneTextToken.SECONDFLOOR);
        sValueMap.put(ZoneTextToken.THIRDFLOOR.getValueString(), ZoneTextToken.THIRDFLOOR);
    }

    /**
     * Stores the key and resource id unchanged; enum constructors can only run for the constants
     * declared above, so these values are fixed for the life of the class.
     */
    private ZoneTextToken(String valueString, int stringResourceId)
    {
        mValueString = valueString;
        mStringResourceId = stringResourceId;
    }

    /**
     * Returns the constant registered for the exact key, or null when none matches. That includes
     * the empty string and a null argument, since HashMap accepts a null lookup and no null key is
     * ever stored. Callers must check for null, as getZoneName does.
     */
    public static ZoneTextToken getFromValueString(String valueString)
    {
        return sValueMap.get(valueString);
    }

    /**
     * The value is a generated resource int, not a display string; pass it to a Context to get the
     * localized text.
     */
    public int getStringResourceId()
    {
        return mStringResourceId;
    }

    /**
     * Returns the raw key, which is both what the static block registers and what
     * getFromValueString expects back.
     */
    public String getValueString()
    {
        return mValueString;
    }


    /**
     * Decodes a full label such as "frtDr^win" into the concatenated localized texts of its
     * recognized pieces. zoneName must not be null, since split is called on it directly. The
     * result is an empty string when no piece matches, for example for "" or "xyz", and never
     * contains text for a piece that found no token.
     */
    public static String getZoneName(Context context, String zoneName)
    {
        StringBuilder sb = new StringBuilder();
        // The backslash makes the regex match a literal caret, since a bare "^" is the
        // start-of-input anchor. String.split drops trailing empty pieces but keeps leading and
        // interior ones. For example, "frtDr^^win^" becomes "frtDr", "", "win"; the empty piece
        // finds no token, so two resources are appended.
        String[] names = zoneName.split("\\^");

        for (String name : names)
        {
            // Each piece is looked up whole and independently, so the result depends only on which
            // keys appear and in what order, not on anything carried between pieces.
            ZoneTextToken token = ZoneTextToken.getFromValueString(name);
            // Pieces with no matching key are skipped without any placeholder or error, so
            // "frtDr^xyz^win" displays exactly like "frtDr^win" and a mistyped key leaves no trace
            // in the output.
            if (token != null)
            {
                // Each resource is fetched through the given Context, so its current configuration
                // decides the language. Texts are appended back to back with no separator, leaving
                // any spacing to SPACE tokens or to the resources themselves.
                sb.append(context.getString(token.getStringResourceId()));
            }
        }
        // The builder holds only texts from recognized pieces, in the order those pieces appeared
        // in the label.
        return sb.toString();
    }

}
