/*
 * Defines fixed tables of int attribute identifiers as public static final fields of a final
 * class, with no methods and no declared constructor, so the JVM builds each array once during
 * class initialization and each final field keeps referring to that same array object. Every
 * non-empty array lists its values in strictly ascending order, so no array repeats a value and a
 * sorted-input search such as Arrays.binarySearch works on any of them. Five arrays are empty, a
 * few hold identical contents, and many share long runs of the same values at different positions.
 * Code that reads an entry by index depends on the order shown, since inserting or removing a
 * value shifts every later index by one.
 */
package ui;

/**
 * An array of resource identifiers for the attributes we're interested in.
 */
public final class StyleableIds {
    /**
     * 29 values at indexes 0 to 28: index 0 holds 2130968647 and index 28 holds 2130969701. Five
     * of its values, including both ends, reappear in attrIdsE, and the run 2130968871 to
     * 2130968876 at indexes 3 to 8 also appears in attrIdsG2.
     */
    public static final int[] attrIdsA = new int[]{
            2130968647,
            2130968654,
            2130968655,
            2130968871,
            2130968872,
            2130968873,
            2130968874,
            2130968875,
            2130968876,
            2130968914,
            2130968936,
            2130968937,
            2130968968,
            2130969080,
            2130969087,
            2130969093,
            2130969094,
            2130969099,
            2130969118,
            2130969139,
            2130969267,
            2130969380,
            2130969435,
            2130969443,
            2130969444,
            2130969557,
            2130969561,
            2130969688,
            2130969701
    };
    /**
     * A single entry, so its length is 1; the same value is index 0 of attrIdsA0, attrIdsFUpper0
     * and attrIdsV1.
     */
    public static final int[] attrIdsB = new int[]{
            16842931
    };
    /**
     * One value, 16843071, which also sits at index 0 of attrIdsHUpper and at index 3 of
     * attrIdsE2.
     */
    public static final int[] attrIdsC = new int[]{
            16843071
    };
    /**
     * Zero-length array: its length is 0, a for-each loop over it does nothing, and reading index
     * 0 throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrIdsD = new int[]{};
    /**
     * Six values at indexes 0 to 5; 2130968807 at index 2 is the only one not also present in
     * attrIdsA.
     */
    public static final int[] attrIdsE = new int[]{
            2130968647,
            2130968654,
            2130968807,
            2130969080,
            2130969561,
            2130969701
    };
    /**
     * Two values, so the valid indexes are 0 and 1, with the smaller 2130968993 first as the
     * ascending order requires.
     */
    public static final int[] attrIdsF = new int[]{
            2130968993,
            2130969124
    };
    /**
     * Two values that differ by 2; the value between them, 2130968616, is absent here but present
     * in attrIdsV.
     */
    public static final int[] attrIdsG = new int[]{
            2130968615,
            2130968617
    };
    /**
     * Five values; 16842755 at index 0 is the lone entry of attrIdsD0 and attrIdsQ0, and four
     * larger values follow, ending with 2130969599 at index 4.
     */
    public static final int[] attrIdsH = new int[]{
            16842755,
            2130968578,
            2130968919,
            2130968920,
            2130969599
    };
    /**
     * Single value, so its only valid index is 0.
     */
    public static final int[] attrIdsI = new int[]{
            2130968626
    };
    /**
     * Eight values: one smaller entry, 16842994 at index 0, then seven larger ones from 2130968710
     * up to 2130969509 at index 7.
     */
    public static final int[] attrIdsJ = new int[]{
            16842994,
            2130968710,
            2130968711,
            2130969255,
            2130969256,
            2130969375,
            2130969505,
            2130969509
    };
    /**
     * Six values, all below 16843534; its contents match attrIdsUUpper1 value for value, yet the
     * two fields are separate array objects, so == between them is false while Arrays.equals is
     * true.
     */
    public static final int[] attrIdsK = new int[]{
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };
    /**
     * Two values; the second, 16843161, is also the whole of attrIdsVUpper1 and index 0 of
     * attrIdsM.
     */
    public static final int[] attrIdsL = new int[]{
            16842960,
            16843161
    };
    /**
     * Four values: 16843161 at index 0, then the consecutive run 16843849 to 16843851 at indexes 1
     * to 3.
     */
    public static final int[] attrIdsM = new int[]{
            16843161,
            16843849,
            16843850,
            16843851
    };
    /**
     * Eight values split three and five: indexes 0 to 2 hold 16842964, 16843919 and 16844096, and
     * indexes 3 to 7 hold values from 2130968968 to 2130969547.
     */
    public static final int[] attrIdsN = new int[]{
            16842964,
            16843919,
            16844096,
            2130968968,
            2130968994,
            2130969245,
            2130969246,
            2130969547
    };
    /**
     * Four values from 2130969541 to 2130969545; 2130969543 is skipped, so 2130969544 sits at
     * index 2 rather than 3.
     */
    public static final int[] attrIdsO = new int[]{
            2130969541,
            2130969542,
            2130969544,
            2130969545
    };
    /**
     * Three consecutive values at indexes 0 to 2, so index i holds 2130969241 + i.
     */
    public static final int[] attrIdsP = new int[]{
            2130969241,
            2130969242,
            2130969243
    };
    /**
     * Empty, like attrIdsD: length 0, so any indexed read fails with
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrIdsQ = new int[]{};
    /**
     * Four values; the last two, 2130969686 and 2130969687, are adjacent and sit at indexes 2 and
     * 3.
     */
    public static final int[] attrIdsR = new int[]{
            16843033,
            2130969531,
            2130969686,
            2130969687
    };
    /**
     * Four values: 16843074 at index 0, then a consecutive run, so for i from 1 to 3 index i holds
     * 2130969681 + i, giving 2130969682 at index 1 and 2130969684 at index 3.
     */
    public static final int[] attrIdsS = new int[]{
            16843074,
            2130969682,
            2130969683,
            2130969684
    };
    /**
     * Seven values, every one below 16843668: 16842804, the run 16843117 to 16843120 at indexes 1
     * to 4, then 16843666 and 16843667.
     */
    public static final int[] attrIdsT = new int[]{
            16842804,
            16843117,
            16843118,
            16843119,
            16843120,
            16843666,
            16843667
    };
    /**
     * 22 values: 16842804 at index 0, shared with index 0 of attrIdsT, then 21 larger ones; it
     * contains 2130969056, 2130969065, 2130969603 and 2130969658, which are also the last four
     * values of attrIdsB2.
     */
    public static final int[] attrIdsU = new int[]{
            16842804,
            2130968641,
            2130968642,
            2130968643,
            2130968644,
            2130968645,
            2130968949,
            2130968950,
            2130968951,
            2130968952,
            2130968954,
            2130968955,
            2130968956,
            2130968957,
            2130968972,
            2130969025,
            2130969056,
            2130969065,
            2130969165,
            2130969248,
            2130969603,
            2130969658
    };
    /**
     * The largest table here, 127 values at indexes 0 to 126: 16842839 and 16842926 come first and
     * the rest run from 2130968579 to 2130969773. Long runs such as 2130968579 to 2130968591 and
     * 2130969764 to 2130969773 at the end are broken by gaps, so an entry's index cannot be
     * computed from its value.
     */
    public static final int[] attrIdsV = new int[]{
            16842839,
            16842926,
            2130968579,
            2130968580,
            2130968581,
            2130968582,
            2130968583,
            2130968584,
            2130968585,
            2130968586,
            2130968587,
            2130968588,
            2130968589,
            2130968590,
            2130968591,
            2130968593,
            2130968594,
            2130968595,
            2130968596,
            2130968597,
            2130968598,
            2130968599,
            2130968600,
            2130968601,
            2130968602,
            2130968603,
            2130968604,
            2130968605,
            2130968606,
            2130968607,
            2130968608,
            2130968609,
            2130968610,
            2130968611,
            2130968616,
            2130968618,
            2130968619,
            2130968620,
            2130968621,
            2130968640,
            2130968685,
            2130968703,
            2130968704,
            2130968705,
            2130968706,
            2130968707,
            2130968713,
            2130968714,
            2130968754,
            2130968764,
            2130968820,
            2130968821,
            2130968822,
            2130968824,
            2130968825,
            2130968826,
            2130968827,
            2130968844,
            2130968846,
            2130968857,
            2130968886,
            2130968933,
            2130968934,
            2130968935,
            2130968939,
            2130968944,
            2130968961,
            2130968962,
            2130968965,
            2130968966,
            2130968967,
            2130969093,
            2130969112,
            2130969251,
            2130969252,
            2130969253,
            2130969254,
            2130969257,
            2130969258,
            2130969259,
            2130969260,
            2130969261,
            2130969262,
            2130969263,
            2130969264,
            2130969265,
            2130969406,
            2130969407,
            2130969408,
            2130969434,
            2130969436,
            2130969451,
            2130969453,
            2130969454,
            2130969455,
            2130969480,
            2130969483,
            2130969484,
            2130969485,
            2130969519,
            2130969520,
            2130969568,
            2130969626,
            2130969628,
            2130969629,
            2130969630,
            2130969632,
            2130969633,
            2130969634,
            2130969635,
            2130969646,
            2130969647,
            2130969703,
            2130969704,
            2130969707,
            2130969708,
            2130969750,
            2130969764,
            2130969765,
            2130969766,
            2130969767,
            2130969768,
            2130969769,
            2130969770,
            2130969771,
            2130969772,
            2130969773
    };
    /**
     * Three values; the last, 2130968663, is also in attrIdsX, where it sits at index 3 instead of
     * 2.
     */
    public static final int[] attrIdsW = new int[]{
            2130968658,
            2130968660,
            2130968663
    };
    /**
     * 12 values from 2130968648 at index 0 to 2130969749 at index 11; index 3 holds 2130968663,
     * the value attrIdsW keeps at index 2.
     */
    public static final int[] attrIdsX = new int[]{
            2130968648,
            2130968659,
            2130968661,
            2130968663,
            2130968664,
            2130968665,
            2130969095,
            2130969096,
            2130969324,
            2130969387,
            2130969748,
            2130969749
    };
    /**
     * Nine values: 16843065 at index 0, then eight larger values up to 2130969721 at index 8.
     */
    public static final int[] attrIdsY = new int[]{
            16843065,
            2130969085,
            2130969119,
            2130969336,
            2130969498,
            2130969500,
            2130969716,
            2130969719,
            2130969721
    };
    /**
     * A one-entry table, so its length is 1 and only index 0 is valid.
     */
    public static final int[] attrIdsZ = new int[]{
            2130968861
    };
    /**
     * 12 values; the run 2130969011 to 2130969015 fills indexes 2 to 6, and its last three values,
     * 2130969399, 2130969401 and 2130969402, also occur in attrIdsCUpper and attrIdsU0.
     */
    public static final int[] attrIdsAUpper = new int[]{
            2130968656,
            2130968968,
            2130969011,
            2130969012,
            2130969013,
            2130969014,
            2130969015,
            2130969088,
            2130969379,
            2130969399,
            2130969401,
            2130969402
    };
    /**
     * Two values: 16843072 at index 0 and 2130969133 at index 1.
     */
    public static final int[] attrIdsBUpper = new int[]{
            16843072,
            2130969133
    };
    /**
     * 22 values at indexes 0 to 21; indexes 13 to 19 hold exactly the seven values of attrIdsU0 in
     * the same order, and indexes 20 and 21 hold the pair that makes up attrIdsVUpper0.
     */
    public static final int[] attrIdsCUpper = new int[]{
            16843039,
            16843040,
            16843840,
            2130968656,
            2130968672,
            2130968673,
            2130968674,
            2130968675,
            2130968676,
            2130968678,
            2130968679,
            2130968680,
            2130969073,
            2130969274,
            2130969275,
            2130969276,
            2130969399,
            2130969401,
            2130969402,
            2130969405,
            2130969489,
            2130969492
    };
    /**
     * Single entry at index 0.
     */
    public static final int[] attrIdsDUpper = new int[]{
            2130968622
    };
    /**
     * Two values; 2130969450 comes first because it is the smaller.
     */
    public static final int[] attrIdsEUpper = new int[]{
            2130969450,
            2130969494
    };
    /**
     * Three consecutive values, so index i holds 2130969495 + i, ending with 2130969497 at index
     * 2.
     */
    public static final int[] attrIdsFUpper = new int[]{
            2130969495,
            2130969496,
            2130969497
    };
    /**
     * Four values: 16844100, then 2130968732, 2130968735 and 2130968736; the values 2130968733 and
     * 2130968734 between them are held by attrIdsHUpper.
     */
    public static final int[] attrIdsGUpper = new int[]{
            16844100,
            2130968732,
            2130968735,
            2130968736
    };
    /**
     * 13 values: 16843071 and 16843072 at indexes 0 and 1, then eleven larger ones; its last five
     * values fall inside the unbroken run 2130968877 to 2130968883 that opens attrIdsKUpper1,
     * missing 2130968879 and 2130968882 from it.
     */
    public static final int[] attrIdsHUpper = new int[]{
            16843071,
            16843072,
            2130968728,
            2130968729,
            2130968730,
            2130968733,
            2130968734,
            2130968737,
            2130968877,
            2130968878,
            2130968880,
            2130968881,
            2130968883
    };
    /**
     * Ten consecutive values, so index i holds 2130968739 + i and index 9 gives 2130968748.
     */
    public static final int[] attrIdsIUpper = new int[]{
            2130968739,
            2130968740,
            2130968741,
            2130968742,
            2130968743,
            2130968744,
            2130968745,
            2130968746,
            2130968747,
            2130968748
    };
    /**
     * Four values: 16843016 at index 0, then the run 2130968751 to 2130968753 at indexes 1 to 3.
     */
    public static final int[] attrIdsJUpper = new int[]{
            16843016,
            2130968751,
            2130968752,
            2130968753
    };
    /**
     * 42 values at indexes 0 to 41: seven values below 16843238 first, then 35 larger ones. Gaps
     * such as the missing 2130968768 break its runs, so position must be found by lookup; for
     * example 2130968757 is at index 7 but 2130968769 is at index 14.
     */
    public static final int[] attrIdsKUpper = new int[]{
            16842804,
            16842901,
            16842904,
            16842923,
            16843039,
            16843087,
            16843237,
            2130968757,
            2130968758,
            2130968762,
            2130968763,
            2130968765,
            2130968766,
            2130968767,
            2130968769,
            2130968770,
            2130968771,
            2130968772,
            2130968773,
            2130968774,
            2130968775,
            2130968780,
            2130968781,
            2130968782,
            2130968784,
            2130968800,
            2130968801,
            2130968802,
            2130968803,
            2130968804,
            2130968805,
            2130968806,
            2130968982,
            2130969086,
            2130969100,
            2130969104,
            2130969467,
            2130969489,
            2130969492,
            2130969502,
            2130969648,
            2130969663
    };
    /**
     * Seven values; 2130969486 and 2130969511 also appear in attrIdsOUpper0, which keeps them at
     * indexes 1 and 2.
     */
    public static final int[] attrIdsLUpper = new int[]{
            2130968756,
            2130968776,
            2130968777,
            2130968778,
            2130969486,
            2130969510,
            2130969511
    };
    /**
     * Three values, 2130969120, 2130969122 and 2130969123; the skipped 2130969121 is held by
     * attrIdsGUpper0.
     */
    public static final int[] attrIdsMUpper = new int[]{
            2130969120,
            2130969122,
            2130969123
    };
    /**
     * Two values, 2130968796 at index 0 and 2130968799 at index 1.
     */
    public static final int[] attrIdsNUpper = new int[]{
            2130968796,
            2130968799
    };
    /**
     * Three values; index 1 holds 2130969312, which is also the single entry of attrIdsCUpper1.
     */
    public static final int[] attrIdsOUpper = new int[]{
            2130968797,
            2130969312,
            2130969487
    };
    /**
     * 23 values at indexes 0 to 22; the unbroken run 2130968996 to 2130969003 fills indexes 4 to
     * 11, eight entries.
     */
    public static final int[] attrIdsPUpper = new int[]{
            2130968811,
            2130968812,
            2130968813,
            2130968884,
            2130968996,
            2130968997,
            2130968998,
            2130968999,
            2130969000,
            2130969001,
            2130969002,
            2130969003,
            2130969010,
            2130969067,
            2130969327,
            2130969475,
            2130969477,
            2130969548,
            2130969688,
            2130969690,
            2130969691,
            2130969698,
            2130969702
    };
    /**
     * Two adjacent values, 2130969179 and 2130969180.
     */
    public static final int[] attrIdsQUpper = new int[]{
            2130969179,
            2130969180
    };
    /**
     * Five values: three below 16844360 at indexes 0 to 2, then 2130968623 and 2130969161.
     */
    public static final int[] attrIdsRUpper = new int[]{
            16843173,
            16843551,
            16844359,
            2130968623,
            2130969161
    };
    /**
     * Four values: 16843015, then 2130968708, 2130968715 and 2130968716; 2130968715 also appears
     * in attrIdsSUpper0 and attrIdsUUpper0.
     */
    public static final int[] attrIdsSUpper = new int[]{
            16843015,
            2130968708,
            2130968715,
            2130968716
    };
    /**
     * 124 values at indexes 0 to 123: 27 values below 16843841 come first, then 97 larger ones.
     * attrIdsXUpper and attrIdsYUpper hold near copies of it, so the same value can sit at
     * different indexes in the three, since dropping or adding one earlier entry shifts every
     * later one.
     */
    public static final int[] attrIdsTUpper = new int[]{
            16842948,
            16842960,
            16842972,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843701,
            16843702,
            16843770,
            16843840,
            2130968628,
            2130968629,
            2130968667,
            2130968668,
            2130968669,
            2130968750,
            2130968866,
            2130968867,
            2130968948,
            2130969036,
            2130969037,
            2130969038,
            2130969039,
            2130969040,
            2130969041,
            2130969042,
            2130969043,
            2130969044,
            2130969045,
            2130969046,
            2130969047,
            2130969048,
            2130969050,
            2130969051,
            2130969052,
            2130969053,
            2130969054,
            2130969076,
            2130969181,
            2130969182,
            2130969183,
            2130969184,
            2130969185,
            2130969186,
            2130969187,
            2130969188,
            2130969189,
            2130969190,
            2130969191,
            2130969192,
            2130969193,
            2130969194,
            2130969195,
            2130969196,
            2130969197,
            2130969198,
            2130969199,
            2130969200,
            2130969201,
            2130969202,
            2130969203,
            2130969204,
            2130969205,
            2130969206,
            2130969207,
            2130969208,
            2130969209,
            2130969210,
            2130969211,
            2130969212,
            2130969213,
            2130969214,
            2130969215,
            2130969216,
            2130969217,
            2130969218,
            2130969219,
            2130969220,
            2130969221,
            2130969222,
            2130969223,
            2130969224,
            2130969225,
            2130969226,
            2130969228,
            2130969229,
            2130969230,
            2130969231,
            2130969232,
            2130969233,
            2130969234,
            2130969235,
            2130969236,
            2130969239,
            2130969244,
            2130969369,
            2130969370,
            2130969414,
            2130969421,
            2130969427,
            2130969445,
            2130969446,
            2130969447,
            2130969724,
            2130969726,
            2130969728,
            2130969755
    };
    /**
     * 115 values at indexes 0 to 114, 25 of them below 16844093. Its run 2130969181 to 2130969226
     * is unbroken, 46 entries, and it includes 2130969240, which attrIdsTUpper does not.
     */
    public static final int[] attrIdsUUpper = new int[]{
            16842948,
            16842965,
            16842966,
            16842967,
            16842968,
            16842969,
            16842972,
            16842996,
            16842997,
            16842998,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843699,
            16843700,
            16843701,
            16843702,
            16843840,
            16844091,
            16844092,
            2130968667,
            2130968668,
            2130968669,
            2130968750,
            2130968788,
            2130968789,
            2130968790,
            2130968791,
            2130968792,
            2130968863,
            2130968866,
            2130968867,
            2130969036,
            2130969037,
            2130969038,
            2130969039,
            2130969040,
            2130969041,
            2130969042,
            2130969043,
            2130969044,
            2130969045,
            2130969046,
            2130969047,
            2130969048,
            2130969050,
            2130969051,
            2130969052,
            2130969053,
            2130969054,
            2130969076,
            2130969173,
            2130969181,
            2130969182,
            2130969183,
            2130969184,
            2130969185,
            2130969186,
            2130969187,
            2130969188,
            2130969189,
            2130969190,
            2130969191,
            2130969192,
            2130969193,
            2130969194,
            2130969195,
            2130969196,
            2130969197,
            2130969198,
            2130969199,
            2130969200,
            2130969201,
            2130969202,
            2130969203,
            2130969204,
            2130969205,
            2130969206,
            2130969207,
            2130969208,
            2130969209,
            2130969210,
            2130969211,
            2130969212,
            2130969213,
            2130969214,
            2130969215,
            2130969216,
            2130969217,
            2130969218,
            2130969219,
            2130969220,
            2130969221,
            2130969222,
            2130969223,
            2130969224,
            2130969225,
            2130969226,
            2130969228,
            2130969229,
            2130969230,
            2130969231,
            2130969232,
            2130969233,
            2130969234,
            2130969235,
            2130969236,
            2130969239,
            2130969240,
            2130969244
    };
    /**
     * Four consecutive values, so index i holds 2130969456 + i.
     */
    public static final int[] attrIdsVUpper = new int[]{
            2130969456,
            2130969457,
            2130969458,
            2130969459
    };
    /**
     * Two values, 2130968869 at index 0 and 2130969426 at index 1.
     */
    public static final int[] attrIdsWUpper = new int[]{
            2130968869,
            2130969426
    };
    /**
     * 108 values, 16 fewer than attrIdsTUpper: it drops 17 of that table's values and adds
     * 2130969371. Because 2130968867 is missing, 2130968948 sits at index 34 here but at index 35
     * in attrIdsTUpper.
     */
    public static final int[] attrIdsXUpper = new int[]{
            16842948,
            16842960,
            16842972,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843701,
            16843702,
            16843770,
            16843840,
            2130968628,
            2130968629,
            2130968667,
            2130968668,
            2130968669,
            2130968750,
            2130968866,
            2130968948,
            2130969036,
            2130969037,
            2130969038,
            2130969039,
            2130969040,
            2130969041,
            2130969042,
            2130969043,
            2130969044,
            2130969045,
            2130969046,
            2130969047,
            2130969048,
            2130969050,
            2130969051,
            2130969052,
            2130969053,
            2130969054,
            2130969076,
            2130969181,
            2130969182,
            2130969183,
            2130969187,
            2130969191,
            2130969192,
            2130969193,
            2130969196,
            2130969197,
            2130969198,
            2130969199,
            2130969200,
            2130969201,
            2130969202,
            2130969203,
            2130969204,
            2130969205,
            2130969206,
            2130969207,
            2130969210,
            2130969215,
            2130969216,
            2130969219,
            2130969220,
            2130969221,
            2130969222,
            2130969223,
            2130969224,
            2130969225,
            2130969226,
            2130969228,
            2130969229,
            2130969230,
            2130969231,
            2130969232,
            2130969233,
            2130969234,
            2130969235,
            2130969236,
            2130969239,
            2130969244,
            2130969369,
            2130969370,
            2130969371,
            2130969414,
            2130969421,
            2130969427,
            2130969445,
            2130969446,
            2130969447,
            2130969724,
            2130969726,
            2130969728,
            2130969755
    };
    /**
     * 122 values: it adds 16843189, 16843190, 2130968862 and 2130968931 to the values of
     * attrIdsTUpper and drops six, among them 2130969199 and 2130969222. The two early additions
     * already shift positions, so 16843551, at index 13 in attrIdsTUpper, is at index 15 here.
     */
    public static final int[] attrIdsYUpper = new int[]{
            16842948,
            16842960,
            16842972,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843189,
            16843190,
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843701,
            16843702,
            16843770,
            16843840,
            2130968628,
            2130968629,
            2130968667,
            2130968668,
            2130968669,
            2130968750,
            2130968862,
            2130968866,
            2130968867,
            2130968931,
            2130968948,
            2130969036,
            2130969037,
            2130969038,
            2130969039,
            2130969040,
            2130969041,
            2130969042,
            2130969043,
            2130969044,
            2130969045,
            2130969046,
            2130969047,
            2130969048,
            2130969050,
            2130969051,
            2130969052,
            2130969053,
            2130969054,
            2130969076,
            2130969181,
            2130969182,
            2130969183,
            2130969184,
            2130969185,
            2130969186,
            2130969187,
            2130969188,
            2130969189,
            2130969190,
            2130969191,
            2130969192,
            2130969193,
            2130969194,
            2130969195,
            2130969196,
            2130969197,
            2130969198,
            2130969200,
            2130969201,
            2130969202,
            2130969203,
            2130969204,
            2130969205,
            2130969206,
            2130969207,
            2130969208,
            2130969209,
            2130969210,
            2130969211,
            2130969212,
            2130969213,
            2130969214,
            2130969215,
            2130969216,
            2130969217,
            2130969218,
            2130969219,
            2130969220,
            2130969221,
            2130969223,
            2130969224,
            2130969225,
            2130969226,
            2130969228,
            2130969229,
            2130969230,
            2130969231,
            2130969232,
            2130969233,
            2130969234,
            2130969235,
            2130969236,
            2130969239,
            2130969244,
            2130969369,
            2130969370,
            2130969414,
            2130969421,
            2130969427,
            2130969447,
            2130969726,
            2130969728
    };
    /**
     * Two values, 2130969160 at index 0 and 2130969546 at index 1.
     */
    public static final int[] attrIdsZUpper = new int[]{
            2130969160,
            2130969546
    };
    /**
     * Seven values: 16842931, the sole entry of attrIdsB, then 2130969176 to 2130969178 at indexes
     * 1 to 3 and three more up to 2130969238.
     */
    public static final int[] attrIdsA0 = new int[]{
            16842931,
            2130969176,
            2130969177,
            2130969178,
            2130969227,
            2130969237,
            2130969238
    };
    /**
     * 11 values; 2130968908 to 2130968913 fill indexes 1 to 6 and 2130968915 to 2130968917 fill
     * indexes 7 to 9, with 2130968914 skipped between them.
     */
    public static final int[] attrIdsB0 = new int[]{
            2130968638,
            2130968908,
            2130968909,
            2130968910,
            2130968911,
            2130968912,
            2130968913,
            2130968915,
            2130968916,
            2130968917,
            2130969333
    };
    /**
     * Three values, from 2130968918 at index 0 to 2130969774 at index 2.
     */
    public static final int[] attrIdsC0 = new int[]{
            2130968918,
            2130969706,
            2130969774
    };
    /**
     * Holds only 16842755; attrIdsQ0 has identical contents as a separate array object, and the
     * same value opens attrIdsH, attrIdsO0, attrIdsP0 and attrIdsM1.
     */
    public static final int[] attrIdsD0 = new int[]{
            16842755
    };
    /**
     * Eight values, from 2130968636 at index 0 to 2130969670 at index 7.
     */
    public static final int[] attrIdsE0 = new int[]{
            2130968636,
            2130968637,
            2130968666,
            2130968819,
            2130968953,
            2130969072,
            2130969518,
            2130969670
    };
    /**
     * One entry, 2130968968, a value that recurs in several larger tables, such as index 4 of
     * attrIdsI0.
     */
    public static final int[] attrIdsF0 = new int[]{
            2130968968
    };
    /**
     * Six values; index 1 repeats 2130968968, the lone entry of attrIdsF0.
     */
    public static final int[] attrIdsG0 = new int[]{
            2130968810,
            2130968968,
            2130969004,
            2130969086,
            2130969502,
            2130969506
    };
    /**
     * Two adjacent values, 2130968670 and 2130968671; the first alone makes up attrIdsJ0.
     */
    public static final int[] attrIdsH0 = new int[]{
            2130968670,
            2130968671
    };
    /**
     * 17 values at indexes 0 to 16: 16842766 first, then 16 larger values up to 2130969744;
     * indexes 13 and 14 hold 2130969489 and 2130969492, the contents of attrIdsVUpper0.
     */
    public static final int[] attrIdsI0 = new int[]{
            16842766,
            2130968656,
            2130968657,
            2130968684,
            2130968968,
            2130968982,
            2130969016,
            2130969017,
            2130969086,
            2130969097,
            2130969326,
            2130969441,
            2130969467,
            2130969489,
            2130969492,
            2130969502,
            2130969744
    };
    /**
     * Single value, equal to index 0 of attrIdsH0.
     */
    public static final int[] attrIdsJ0 = new int[]{
            2130968670
    };
    /**
     * Two values, 2130969150 at index 0 and 2130969249 at index 1.
     */
    public static final int[] attrIdsK0 = new int[]{
            2130969150,
            2130969249
    };
    /**
     * Seven consecutive values, so index i holds 2130969057 + i, ending with 2130969063 at index
     * 6.
     */
    public static final int[] attrIdsL0 = new int[]{
            2130969057,
            2130969058,
            2130969059,
            2130969060,
            2130969061,
            2130969062,
            2130969063
    };
    /**
     * Ten values: five below 16844145 at indexes 0 to 4, then 2130969055, the run 2130969064 to
     * 2130969066, and 2130969733 at index 9.
     */
    public static final int[] attrIdsM0 = new int[]{
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969055,
            2130969064,
            2130969065,
            2130969066,
            2130969733
    };
    /**
     * Three values: 16843017, 16843264 and 2130969068.
     */
    public static final int[] attrIdsN0 = new int[]{
            16843017,
            16843264,
            2130969068
    };
    /**
     * Three values; removing 16842960 gives the contents of attrIdsP0, and removing 16842961 as
     * well gives attrIdsQ0.
     */
    public static final int[] attrIdsO0 = new int[]{
            16842755,
            16842960,
            16842961
    };
    /**
     * Two values, both also in attrIdsO0, where 16842961 sits at index 2 instead of 1.
     */
    public static final int[] attrIdsP0 = new int[]{
            16842755,
            16842961
    };
    /**
     * Holds only 16842755, the same contents as attrIdsD0.
     */
    public static final int[] attrIdsQ0 = new int[]{
            16842755
    };
    /**
     * 12 values, all below 16844052: 16843165, 16843166, the run 16843169 to 16843172, 16843265,
     * 16843275, and 16844048 to 16844051 at indexes 8 to 11; the next value up, 16844052, is held
     * by attrIdsS0.
     */
    public static final int[] attrIdsR0 = new int[]{
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };
    /**
     * Two values, 16843173 at index 0 and 16844052 at index 1.
     */
    public static final int[] attrIdsS0 = new int[]{
            16843173,
            16844052
    };
    /**
     * 14 values, from 2130968625 at index 0 to 2130969757 at index 13; 2130969113 to 2130969116
     * fill indexes 5 to 8.
     */
    public static final int[] attrIdsT0 = new int[]{
            2130968625,
            2130968681,
            2130968702,
            2130968885,
            2130968905,
            2130969113,
            2130969114,
            2130969115,
            2130969116,
            2130969397,
            2130969469,
            2130969470,
            2130969472,
            2130969757
    };
    /**
     * Seven values matching indexes 13 to 19 of attrIdsCUpper in order, so index i here
     * corresponds to index i + 13 there; for example 2130969274 is at 0 here and 13 there.
     */
    public static final int[] attrIdsU0 = new int[]{
            2130969274,
            2130969275,
            2130969276,
            2130969399,
            2130969401,
            2130969402,
            2130969405
    };
    /**
     * 19 values: the run 16843551 to 16843560 fills indexes 0 to 9, then 16843770, 16843840 and
     * seven larger values ending at 2130969728.
     */
    public static final int[] attrIdsV0 = new int[]{
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130968907,
            2130969071,
            2130969369,
            2130969371,
            2130969724,
            2130969726,
            2130969728
    };
    /**
     * 21 values; its first 16 entries match attrIdsBUpper0 index for index, and only the last five
     * differ: here they are 2130969759 to 2130969763, there 2130969758 to 2130969762.
     */
    public static final int[] attrIdsW0 = new int[]{
            16843551,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130968907,
            2130969071,
            2130969369,
            2130969371,
            2130969726,
            2130969728,
            2130969759,
            2130969760,
            2130969761,
            2130969762,
            2130969763
    };
    /**
     * Empty: length 0, so no index is valid.
     */
    public static final int[] attrIdsX0 = new int[]{};
    /**
     * Empty as well; it and attrIdsX0 compare equal under Arrays.equals but are two different
     * objects.
     */
    public static final int[] attrIdsY0 = new int[]{};
    /**
     * A third zero-length array; looping over it performs no iterations.
     */
    public static final int[] attrIdsZ0 = new int[]{};
    /**
     * 12 values; 2130969416 to 2130969419 fill indexes 6 to 9, right after 2130969414 at index 5.
     */
    public static final int[] attrIdsAUpper0 = new int[]{
            2130968907,
            2130968948,
            2130969071,
            2130969158,
            2130969371,
            2130969414,
            2130969416,
            2130969417,
            2130969418,
            2130969419,
            2130969512,
            2130969726
    };
    /**
     * 21 values sharing their first 16 with attrIdsW0; index 16 holds 2130969758, where attrIdsW0
     * has 2130969759.
     */
    public static final int[] attrIdsBUpper0 = new int[]{
            16843551,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130968907,
            2130969071,
            2130969369,
            2130969371,
            2130969726,
            2130969728,
            2130969758,
            2130969759,
            2130969760,
            2130969761,
            2130969762
    };
    /**
     * 13 values; three short runs, 2130969371 to 2130969373, 2130969730 to 2130969732 and
     * 2130969752 to 2130969754, account for nine of them.
     */
    public static final int[] attrIdsCUpper0 = new int[]{
            2130969071,
            2130969371,
            2130969372,
            2130969373,
            2130969389,
            2130969391,
            2130969392,
            2130969730,
            2130969731,
            2130969732,
            2130969752,
            2130969753,
            2130969754
    };
    /**
     * 76 values: nine below 16843703, then 67 larger ones. 2130969181 sits at index 16 and the
     * unbroken run reaches 2130969214 at index 49, then 2130969215 is skipped, so 2130969216
     * follows at index 50.
     */
    public static final int[] attrIdsDUpper0 = new int[]{
            16842948,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843701,
            16843702,
            2130968667,
            2130968668,
            2130968669,
            2130968750,
            2130968866,
            2130968867,
            2130969076,
            2130969181,
            2130969182,
            2130969183,
            2130969184,
            2130969185,
            2130969186,
            2130969187,
            2130969188,
            2130969189,
            2130969190,
            2130969191,
            2130969192,
            2130969193,
            2130969194,
            2130969195,
            2130969196,
            2130969197,
            2130969198,
            2130969199,
            2130969200,
            2130969201,
            2130969202,
            2130969203,
            2130969204,
            2130969205,
            2130969206,
            2130969207,
            2130969208,
            2130969209,
            2130969210,
            2130969211,
            2130969212,
            2130969213,
            2130969214,
            2130969216,
            2130969217,
            2130969218,
            2130969219,
            2130969220,
            2130969221,
            2130969222,
            2130969223,
            2130969224,
            2130969225,
            2130969226,
            2130969228,
            2130969229,
            2130969230,
            2130969231,
            2130969232,
            2130969233,
            2130969234,
            2130969235,
            2130969236,
            2130969239,
            2130969244,
            2130969325,
            2130969329,
            2130969335,
            2130969339
    };
    /**
     * Nine values: five below 16843049, among them the run 16843046 to 16843048 at indexes 2 to 4,
     * then four larger ones up to 2130969501.
     */
    public static final int[] attrIdsEUpper0 = new int[]{
            16842927,
            16842948,
            16843046,
            16843047,
            16843048,
            2130968937,
            2130968942,
            2130969330,
            2130969501
    };
    /**
     * Four values, all below 16843138; index 0 holds 16842931, the lone value of attrIdsB.
     */
    public static final int[] attrIdsFUpper0 = new int[]{
            16842931,
            16842996,
            16842997,
            16843137
    };
    /**
     * Two values, 2130969117 at index 0 and 2130969121 at index 1.
     */
    public static final int[] attrIdsGUpper0 = new int[]{
            2130969117,
            2130969121
    };
    /**
     * Two adjacent values, 16843436 and 16843437.
     */
    public static final int[] attrIdsHUpper0 = new int[]{
            16843436,
            16843437
    };
    /**
     * Three values; 2130969110 and 2130969111 at indexes 1 and 2 are adjacent.
     */
    public static final int[] attrIdsIUpper0 = new int[]{
            2130968785,
            2130969110,
            2130969111
    };
    /**
     * 26 values; the runs 2130968721 to 2130968727 at indexes 2 to 8, 2130969167 to 2130969170 at
     * indexes 9 to 12 and 2130969734 to 2130969741 at indexes 16 to 23 make up 19 of them.
     */
    public static final int[] attrIdsJUpper0 = new int[]{
            2130968627,
            2130968648,
            2130968721,
            2130968722,
            2130968723,
            2130968724,
            2130968725,
            2130968726,
            2130968727,
            2130969167,
            2130969168,
            2130969169,
            2130969170,
            2130969266,
            2130969271,
            2130969272,
            2130969734,
            2130969735,
            2130969736,
            2130969737,
            2130969738,
            2130969739,
            2130969740,
            2130969741,
            2130969746,
            2130969778
    };
    /**
     * Four consecutive values, so index i holds 2130968649 + i.
     */
    public static final int[] attrIdsKUpper0 = new int[]{
            2130968649,
            2130968650,
            2130968651,
            2130968652
    };
    /**
     * Six consecutive values, so index i holds 2130969284 + i and index 5 holds 2130969289.
     */
    public static final int[] attrIdsLUpper0 = new int[]{
            2130969284,
            2130969285,
            2130969286,
            2130969287,
            2130969288,
            2130969289
    };
    /**
     * Three values: 16843296, then the adjacent pair 2130969507 and 2130969508.
     */
    public static final int[] attrIdsMUpper0 = new int[]{
            16843296,
            2130969507,
            2130969508
    };
    /**
     * 21 values: 16842964 and the run 16843191 to 16843194 fill indexes 0 to 4, the same
     * four-value run that opens attrIdsQUpper0 at indexes 0 to 3.
     */
    public static final int[] attrIdsNUpper0 = new int[]{
            16842964,
            16843191,
            16843192,
            16843193,
            16843194,
            16843237,
            2130968656,
            2130968657,
            2130968893,
            2130968968,
            2130969099,
            2130969101,
            2130969102,
            2130969103,
            2130969105,
            2130969106,
            2130969467,
            2130969489,
            2130969492,
            2130969549,
            2130969550
    };
    /**
     * Three values, 2130968755, 2130969486 and 2130969511; the last two also appear in
     * attrIdsLUpper.
     */
    public static final int[] attrIdsOUpper0 = new int[]{
            2130968755,
            2130969486,
            2130969511
    };
    /**
     * Ten values: 16843277, then 2130968921 to 2130968924 at indexes 1 to 4, two single values,
     * and 2130969775 to 2130969777 at indexes 7 to 9.
     */
    public static final int[] attrIdsPUpper0 = new int[]{
            16843277,
            2130968921,
            2130968922,
            2130968923,
            2130968924,
            2130969385,
            2130969452,
            2130969775,
            2130969776,
            2130969777
    };
    /**
     * Ten values: four adjacent small ones at indexes 0 to 3, then six from 2130969131 to
     * 2130969156.
     */
    public static final int[] attrIdsQUpper0 = new int[]{
            16843191,
            16843192,
            16843193,
            16843194,
            2130969131,
            2130969143,
            2130969144,
            2130969151,
            2130969152,
            2130969156
    };
    /**
     * 13 values; 2130968759 to 2130968762 fill indexes 3 to 6, and the tail 2130969549 and
     * 2130969550 at indexes 11 and 12 also ends attrIdsNUpper0 and attrIdsKUpper1.
     */
    public static final int[] attrIdsRUpper0 = new int[]{
            16843237,
            2130968731,
            2130968757,
            2130968759,
            2130968760,
            2130968761,
            2130968762,
            2130969467,
            2130969489,
            2130969492,
            2130969543,
            2130969549,
            2130969550
    };
    /**
     * Three values; removing the middle one, 2130968749, leaves exactly the contents of
     * attrIdsUUpper0.
     */
    public static final int[] attrIdsSUpper0 = new int[]{
            2130968715,
            2130968749,
            2130969745
    };
    /**
     * Five values, from 2130968938 at index 0 to 2130969166 at index 4; 2130968940 and 2130968941
     * at indexes 1 and 2 also appear together in attrIdsV1.
     */
    public static final int[] attrIdsTUpper0 = new int[]{
            2130968938,
            2130968940,
            2130968941,
            2130968943,
            2130969166
    };
    /**
     * Two values, 2130968715 and 2130969745; the second alone makes up attrIdsYUpper1.
     */
    public static final int[] attrIdsUUpper0 = new int[]{
            2130968715,
            2130969745
    };
    /**
     * The pair 2130969489 and 2130969492, which recurs as adjacent entries in several larger
     * tables, for example at indexes 20 and 21 of attrIdsCUpper.
     */
    public static final int[] attrIdsVUpper0 = new int[]{
            2130969489,
            2130969492
    };
    /**
     * Three values; only index 0 differs from attrIdsXUpper0, holding 16843958 where that table
     * has 16842804.
     */
    public static final int[] attrIdsWUpper0 = new int[]{
            16843958,
            16844159,
            2130969248
    };
    /**
     * Three values sharing indexes 1 and 2 with attrIdsWUpper0.
     */
    public static final int[] attrIdsXUpper0 = new int[]{
            16842804,
            16844159,
            2130969248
    };
    /**
     * Two values, 2130968798 at index 0 and 2130969159 at index 1.
     */
    public static final int[] attrIdsYUpper0 = new int[]{
            2130968798,
            2130969159
    };
    /**
     * Five values from 2130969268 to 2130969689; 2130969379 at index 2 also appears in
     * attrIdsAUpper.
     */
    public static final int[] attrIdsZUpper0 = new int[]{
            2130969268,
            2130969270,
            2130969379,
            2130969558,
            2130969689
    };
    /**
     * Six values, all below 16843233; the run 16843230 to 16843232 fills indexes 3 to 5.
     */
    public static final int[] attrIdsA1 = new int[]{
            16842766,
            16842960,
            16843156,
            16843230,
            16843231,
            16843232
    };
    /**
     * 23 values: 13 below 16843376 first, then ten larger ones. It shares 16843230 and 16843231
     * with attrIdsA1 but continues with 16843233 to 16843237 where attrIdsA1 ends at 16843232.
     */
    public static final int[] attrIdsB1 = new int[]{
            16842754,
            16842766,
            16842960,
            16843014,
            16843156,
            16843230,
            16843231,
            16843233,
            16843234,
            16843235,
            16843236,
            16843237,
            16843375,
            2130968592,
            2130968612,
            2130968614,
            2130968624,
            2130968870,
            2130969105,
            2130969106,
            2130969388,
            2130969499,
            2130969710
    };
    /**
     * Nine values: 16842926, the run 16843052 to 16843057 at indexes 1 to 6, then 2130969440 and
     * 2130969551.
     */
    public static final int[] attrIdsC1 = new int[]{
            16842926,
            16843052,
            16843053,
            16843054,
            16843055,
            16843056,
            16843057,
            2130969440,
            2130969551
    };
    /**
     * Six consecutive values, so index i holds 2130969340 + i.
     */
    public static final int[] attrIdsD1 = new int[]{
            2130969340,
            2130969341,
            2130969342,
            2130969343,
            2130969344,
            2130969345
    };
    /**
     * Ten values from 2130968628 to 2130969726; 2130969445 to 2130969447 fill indexes 6 to 8.
     */
    public static final int[] attrIdsE1 = new int[]{
            2130968628,
            2130968629,
            2130968948,
            2130969368,
            2130969370,
            2130969414,
            2130969445,
            2130969446,
            2130969447,
            2130969726
    };
    /**
     * Eight consecutive values, so index i holds 2130969358 + i and index 7 holds 2130969365.
     */
    public static final int[] attrIdsF1 = new int[]{
            2130969358,
            2130969359,
            2130969360,
            2130969361,
            2130969362,
            2130969363,
            2130969364,
            2130969365
    };
    /**
     * Two values, 2130969390 at index 0 and 2130969393 at index 1.
     */
    public static final int[] attrIdsG1 = new int[]{
            2130969390,
            2130969393
    };
    /**
     * 25 values: nine below 16844086 first, then 16 larger ones; 2130969641 to 2130969645 fill
     * indexes 12 to 16.
     */
    public static final int[] attrIdsH1 = new int[]{
            16842901,
            16842902,
            16842903,
            16842904,
            16842927,
            16843087,
            16843108,
            16843692,
            16844085,
            2130968682,
            2130968683,
            2130969473,
            2130969641,
            2130969642,
            2130969643,
            2130969644,
            2130969645,
            2130969659,
            2130969660,
            2130969661,
            2130969662,
            2130969664,
            2130969665,
            2130969666,
            2130969667
    };
    /**
     * Six values, from 2130968633 at index 0 to 2130969503 at index 5.
     */
    public static final int[] attrIdsI1 = new int[]{
            2130968633,
            2130968906,
            2130969173,
            2130969346,
            2130969369,
            2130969503
    };
    /**
     * Two values, 2130968925 at index 0 and 2130969174 at index 1.
     */
    public static final int[] attrIdsJ1 = new int[]{
            2130968925,
            2130969174
    };
    /**
     * Three consecutive values, so index i holds 2130969600 + i.
     */
    public static final int[] attrIdsK1 = new int[]{
            2130969600,
            2130969601,
            2130969602
    };
    /**
     * 11 values: 16842960 first, then ten larger ones; 2130969428 to 2130969432 fill indexes 5 to
     * 9.
     */
    public static final int[] attrIdsL1 = new int[]{
            16842960,
            2130968932,
            2130968983,
            2130968992,
            2130969171,
            2130969428,
            2130969429,
            2130969430,
            2130969431,
            2130969432,
            2130969465
    };
    /**
     * Four values: 16842755 and 16843245, then 2130968635 and 2130969386.
     */
    public static final int[] attrIdsM1 = new int[]{
            16842755,
            16843245,
            2130968635,
            2130969386
    };
    /**
     * Four values: 16844014 at index 0, then three larger ones up to 2130969743.
     */
    public static final int[] attrIdsN1 = new int[]{
            16844014,
            2130968578,
            2130969334,
            2130969743
    };
    /**
     * Single entry; index 0 is its only valid index.
     */
    public static final int[] attrIdsO1 = new int[]{
            2130969534
    };
    /**
     * One value, so its length is 1.
     */
    public static final int[] attrIdsP1 = new int[]{
            2130969376
    };
    /**
     * Holds just one value, at index 0.
     */
    public static final int[] attrIdsQ1 = new int[]{
            2130968926
    };
    /**
     * Holds just one value, so any index other than 0 is out of bounds.
     */
    public static final int[] attrIdsR1 = new int[]{
            2130969075
    };
    /**
     * Five values: three below 16843174, then 2130969273 and 2130969489.
     */
    public static final int[] attrIdsS1 = new int[]{
            16843093,
            16843097,
            16843173,
            2130969273,
            2130969489
    };
    /**
     * 14 values; index 0 holds 2130968656 and index 1 holds 2130968968, and 2130969154 to
     * 2130969156 fill indexes 9 to 11.
     */
    public static final int[] attrIdsT1 = new int[]{
            2130968656,
            2130968968,
            2130969129,
            2130969130,
            2130969135,
            2130969136,
            2130969140,
            2130969141,
            2130969142,
            2130969154,
            2130969155,
            2130969156,
            2130969164,
            2130969331
    };
    /**
     * Five values; 2130969399 and 2130969405 at indexes 3 and 4 also sit in attrIdsU0 and
     * attrIdsCUpper.
     */
    public static final int[] attrIdsU1 = new int[]{
            2130969079,
            2130969138,
            2130969332,
            2130969399,
            2130969405
    };
    /**
     * 35 values: four below 16843040 first, then 31 larger ones. The run 2130969142 to 2130969149
     * fills indexes 16 to 23 and 2130969552 to 2130969555 fills indexes 30 to 33, just before
     * 2130969711 at index 34.
     */
    public static final int[] attrIdsV1 = new int[]{
            16842931,
            16842964,
            16842973,
            16843039,
            2130968687,
            2130968940,
            2130968941,
            2130968959,
            2130968968,
            2130969079,
            2130969130,
            2130969132,
            2130969134,
            2130969135,
            2130969136,
            2130969137,
            2130969142,
            2130969143,
            2130969144,
            2130969145,
            2130969146,
            2130969147,
            2130969148,
            2130969149,
            2130969153,
            2130969156,
            2130969157,
            2130969331,
            2130969489,
            2130969492,
            2130969552,
            2130969553,
            2130969554,
            2130969555,
            2130969711
    };
    /**
     * Three values: 16842753 and 16842960, then 2130969471.
     */
    public static final int[] attrIdsW1 = new int[]{
            16842753,
            16842960,
            2130969471
    };
    /**
     * Two values, 2130968795 at index 0 and 2130969598 at index 1.
     */
    public static final int[] attrIdsX1 = new int[]{
            2130968795,
            2130969598
    };
    /**
     * 19 values; 2130968945 to 2130968947 fill indexes 1 to 3 and 2130969526 to 2130969530 fill
     * indexes 11 to 15.
     */
    public static final int[] attrIdsY1 = new int[]{
            2130968639,
            2130968945,
            2130968946,
            2130968947,
            2130969247,
            2130969321,
            2130969328,
            2130969374,
            2130969383,
            2130969395,
            2130969468,
            2130969526,
            2130969527,
            2130969528,
            2130969529,
            2130969530,
            2130969712,
            2130969713,
            2130969714
    };
    /**
     * Three values: 16843126, 16843465 and 2130969396.
     */
    public static final int[] attrIdsZ1 = new int[]{
            16843126,
            16843465,
            2130969396
    };
    /**
     * One value at index 0.
     */
    public static final int[] attrIdsAUpper1 = new int[]{
            2130969540
    };
    /**
     * Five values, two below 16843552 then three larger, ending with 2130969755 at index 4.
     */
    public static final int[] attrIdsBUpper1 = new int[]{
            16842972,
            16843551,
            2130969215,
            2130969369,
            2130969755
    };
    /**
     * Holds just 2130969312, which is also index 1 of attrIdsOUpper.
     */
    public static final int[] attrIdsCUpper1 = new int[]{
            2130969312
    };
    /**
     * Two values, 2130969337 at index 0 and 2130969747 at index 1.
     */
    public static final int[] attrIdsDUpper1 = new int[]{
            2130969337,
            2130969747
    };
    /**
     * Two values, 2130969398 at index 0 and 2130969404 at index 1.
     */
    public static final int[] attrIdsEUpper1 = new int[]{
            2130969398,
            2130969404
    };
    /**
     * 12 values: three below 16842994, the run 2130969018 to 2130969022 at indexes 3 to 7, and
     * four more up to 2130969532.
     */
    public static final int[] attrIdsFUpper1 = new int[]{
            16842948,
            16842987,
            16842993,
            2130969018,
            2130969019,
            2130969020,
            2130969021,
            2130969022,
            2130969175,
            2130969466,
            2130969517,
            2130969532
    };
    /**
     * Single entry, so its length is 1.
     */
    public static final int[] attrIdsGUpper1 = new int[]{
            2130969125
    };
    /**
     * Single entry at index 0.
     */
    public static final int[] attrIdsHUpper1 = new int[]{
            2130968677
    };
    /**
     * 17 values: four below 16843365 first, then 13 larger ones up to 2130969756 at index 16.
     */
    public static final int[] attrIdsIUpper1 = new int[]{
            16842970,
            16843039,
            16843296,
            16843364,
            2130968800,
            2130968860,
            2130968927,
            2130969074,
            2130969107,
            2130969172,
            2130969448,
            2130969449,
            2130969478,
            2130969479,
            2130969556,
            2130969565,
            2130969756
    };
    /**
     * Ten values: 2130968888 to 2130968892 at indexes 0 to 4 and 2130968894 to 2130968898 at
     * indexes 5 to 9, with 2130968893 skipped; that value is held by attrIdsNUpper0.
     */
    public static final int[] attrIdsJUpper1 = new int[]{
            2130968888,
            2130968889,
            2130968890,
            2130968891,
            2130968892,
            2130968894,
            2130968895,
            2130968896,
            2130968897,
            2130968898
    };
    /**
     * 11 values: the unbroken run 2130968877 to 2130968883 at indexes 0 to 6, then 2130969489,
     * 2130969492, 2130969549 and 2130969550.
     */
    public static final int[] attrIdsKUpper1 = new int[]{
            2130968877,
            2130968878,
            2130968879,
            2130968880,
            2130968881,
            2130968882,
            2130968883,
            2130969489,
            2130969492,
            2130969549,
            2130969550
    };
    /**
     * Three values, 2130968712, 2130968850 and 2130969474.
     */
    public static final int[] attrIdsLUpper1 = new int[]{
            2130968712,
            2130968850,
            2130969474
    };
    /**
     * 22 values: five below 16843488 first, then 17 larger ones; 2130969671 to 2130969675 fill
     * indexes 9 to 13.
     */
    public static final int[] attrIdsMUpper1 = new int[]{
            16842766,
            16842788,
            16843078,
            16843486,
            16843487,
            2130969077,
            2130969078,
            2130969162,
            2130969163,
            2130969671,
            2130969672,
            2130969673,
            2130969674,
            2130969675,
            2130969679,
            2130969680,
            2130969681,
            2130969685,
            2130969716,
            2130969717,
            2130969718,
            2130969720
    };
    /**
     * Three consecutive values, so index i holds 2130969514 + i.
     */
    public static final int[] attrIdsNUpper1 = new int[]{
            2130969514,
            2130969515,
            2130969516
    };
    /**
     * Eight values: 16843039 first, then seven larger ones from 2130968613 to 2130969322.
     */
    public static final int[] attrIdsOUpper1 = new int[]{
            16843039,
            2130968613,
            2130968630,
            2130968653,
            2130968656,
            2130968657,
            2130968968,
            2130969322
    };
    /**
     * Five values: four below 16843363, then 2130969435 at index 4.
     */
    public static final int[] attrIdsPUpper1 = new int[]{
            16842930,
            16843126,
            16843131,
            16843362,
            2130969435
    };
    /**
     * Three values; the adjacent pair 2130969481 and 2130969482 sits at indexes 1 and 2.
     */
    public static final int[] attrIdsQUpper1 = new int[]{
            2130969442,
            2130969481,
            2130969482
    };
    /**
     * Seven values; its last four, 2130969521 to 2130969524, are also the last four of
     * attrIdsSUpper1, where they sit at indexes 1 to 4 instead of 3 to 6.
     */
    public static final int[] attrIdsRUpper1 = new int[]{
            2130968793,
            2130969023,
            2130969024,
            2130969521,
            2130969522,
            2130969523,
            2130969524
    };
    /**
     * Five values: 2130969422, then the run 2130969521 to 2130969524 shared with attrIdsRUpper1.
     */
    public static final int[] attrIdsSUpper1 = new int[]{
            2130969422,
            2130969521,
            2130969522,
            2130969523,
            2130969524
    };
    /**
     * Two values; 2130968868 at index 1 is also index 0 of attrIdsK2.
     */
    public static final int[] attrIdsTUpper1 = new int[]{
            16842960,
            2130968868
    };
    /**
     * The same six values, in the same order, as attrIdsK; the two are separate array objects, so
     * editing the literal of one does not change the other.
     */
    public static final int[] attrIdsUUpper1 = new int[]{
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };
    /**
     * Holds only 16843161, the value at index 1 of attrIdsL and index 0 of attrIdsM.
     */
    public static final int[] attrIdsVUpper1 = new int[]{
            16843161
    };
    /**
     * Holds only one value, so its length is 1.
     */
    public static final int[] attrIdsWUpper1 = new int[]{
            2130968928
    };
    /**
     * 14 values: three below 16843075 first, then 11 larger ones; 2130969676 to 2130969678 fill
     * indexes 8 to 10.
     */
    public static final int[] attrIdsXUpper1 = new int[]{
            16843044,
            16843045,
            16843074,
            2130969504,
            2130969525,
            2130969566,
            2130969567,
            2130969569,
            2130969676,
            2130969677,
            2130969678,
            2130969715,
            2130969722,
            2130969723
    };
    /**
     * Holds only 2130969745, the last value of both attrIdsSUpper0 and attrIdsUUpper0.
     */
    public static final int[] attrIdsYUpper1 = new int[]{
            2130969745
    };
    /**
     * Three values, all below 16843088: 16842754, 16842994 and 16843087.
     */
    public static final int[] attrIdsZUpper1 = new int[]{
            16842754,
            16842994,
            16843087
    };
    /**
     * 26 values from 2130969570 to 2130969597; the unbroken run up to 2130969591 covers indexes 0
     * to 21, so index i holds 2130969570 + i only up to index 21, after which 2130969593 sits at
     * 22 and 2130969595 to 2130969597 at 23 to 25.
     */
    public static final int[] attrIdsA2 = new int[]{
            2130969570,
            2130969571,
            2130969572,
            2130969573,
            2130969574,
            2130969575,
            2130969576,
            2130969577,
            2130969578,
            2130969579,
            2130969580,
            2130969581,
            2130969582,
            2130969583,
            2130969584,
            2130969585,
            2130969586,
            2130969587,
            2130969588,
            2130969589,
            2130969590,
            2130969591,
            2130969593,
            2130969595,
            2130969596,
            2130969597
    };
    /**
     * 16 values: 12 below 16844166 first, then 2130969056, 2130969065, 2130969603 and 2130969658,
     * four values also held by attrIdsU.
     */
    public static final int[] attrIdsB2 = new int[]{
            16842901,
            16842902,
            16842903,
            16842904,
            16842906,
            16842907,
            16843105,
            16843106,
            16843107,
            16843108,
            16843692,
            16844165,
            2130969056,
            2130969065,
            2130969603,
            2130969658
    };
    /**
     * 14 values: nine below 16843693 first, then five larger ones; 2130969659 and 2130969660 at
     * indexes 12 and 13 also appear in attrIdsH1.
     */
    public static final int[] attrIdsC2 = new int[]{
            16842901,
            16842902,
            16842903,
            16843087,
            16843105,
            16843106,
            16843107,
            16843108,
            16843692,
            2130968682,
            2130968683,
            2130969649,
            2130969659,
            2130969660
    };
    /**
     * Holds only one value, at index 0.
     */
    public static final int[] attrIdsD2 = new int[]{
            2130969653
    };
    /**
     * 67 values: seven below 16843099 first, then 60 larger ones. Short unbroken runs such as
     * 2130968691 to 2130968701 at indexes 7 to 17 fill most of it, and the pair 2130969489 and
     * 2130969492 sits at indexes 57 and 58.
     */
    public static final int[] attrIdsE2 = new int[]{
            16842766,
            16842906,
            16843039,
            16843071,
            16843088,
            16843095,
            16843098,
            2130968691,
            2130968692,
            2130968693,
            2130968694,
            2130968695,
            2130968696,
            2130968697,
            2130968698,
            2130968699,
            2130968700,
            2130968701,
            2130968899,
            2130968900,
            2130968901,
            2130968902,
            2130968903,
            2130968904,
            2130968974,
            2130968975,
            2130968976,
            2130968977,
            2130968978,
            2130968979,
            2130968985,
            2130968986,
            2130968987,
            2130968988,
            2130968989,
            2130968990,
            2130968991,
            2130968995,
            2130969081,
            2130969082,
            2130969083,
            2130969084,
            2130969089,
            2130969090,
            2130969091,
            2130969092,
            2130969409,
            2130969410,
            2130969411,
            2130969412,
            2130969413,
            2130969423,
            2130969424,
            2130969425,
            2130969437,
            2130969438,
            2130969439,
            2130969489,
            2130969492,
            2130969535,
            2130969536,
            2130969537,
            2130969538,
            2130969539,
            2130969562,
            2130969563,
            2130969564
    };
    /**
     * Three values: 16842804, then the adjacent pair 2130968980 and 2130968981.
     */
    public static final int[] attrIdsF2 = new int[]{
            16842804,
            2130968980,
            2130968981
    };
    /**
     * 30 values: two below 16843073 first, then 28 larger ones; 2130968871 to 2130968876 at
     * indexes 5 to 10 match indexes 3 to 8 of attrIdsA.
     */
    public static final int[] attrIdsG2 = new int[]{
            16842927,
            16843072,
            2130968709,
            2130968808,
            2130968809,
            2130968871,
            2130968872,
            2130968873,
            2130968874,
            2130968875,
            2130968876,
            2130969267,
            2130969269,
            2130969323,
            2130969331,
            2130969377,
            2130969378,
            2130969435,
            2130969557,
            2130969559,
            2130969560,
            2130969688,
            2130969692,
            2130969693,
            2130969694,
            2130969695,
            2130969696,
            2130969697,
            2130969699,
            2130969700
    };
    /**
     * Eight values: seven below 16843088, then 2130968656 at index 7.
     */
    public static final int[] attrIdsH2 = new int[]{
            16842804,
            16842904,
            16842965,
            16842998,
            16843071,
            16843072,
            16843087,
            2130968656
    };
    /**
     * 12 values: 16843552 to 16843560 at indexes 0 to 8, then 16843770, 16843840 and 2130969724;
     * attrIdsV0 holds the same run but starting one lower, at 16843551.
     */
    public static final int[] attrIdsI2 = new int[]{
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130969724
    };
    /**
     * 11 values: 16842960, then ten larger ones; the adjacent pair 2130968864 and 2130968865 sits
     * at indexes 2 and 3.
     */
    public static final int[] attrIdsJ2 = new int[]{
            16842960,
            2130968646,
            2130968864,
            2130968865,
            2130968963,
            2130969174,
            2130969366,
            2130969414,
            2130969533,
            2130969725,
            2130969727
    };
    /**
     * Five values: 2130968868, then the run 2130969461 to 2130969464 at indexes 1 to 4.
     */
    public static final int[] attrIdsK2 = new int[]{
            2130968868,
            2130969461,
            2130969462,
            2130969463,
            2130969464
    };
    /**
     * Five values: 16842752 and 16842970, then 2130969400, 2130969403 and 2130969668.
     */
    public static final int[] attrIdsL2 = new int[]{
            16842752,
            16842970,
            2130969400,
            2130969403,
            2130969668
    };
    /**
     * Three values: 16842964, then the adjacent pair 2130968656 and 2130968657.
     */
    public static final int[] attrIdsM2 = new int[]{
            16842964,
            2130968656,
            2130968657
    };
    /**
     * Holds only one value, so index 0 is its sole valid index.
     */
    public static final int[] attrIdsN2 = new int[]{
            16842948
    };
    /**
     * Three values, 16842960, 16842994 and 16842995, all below 16842996.
     */
    public static final int[] attrIdsO2 = new int[]{
            16842960,
            16842994,
            16842995
    };
    /**
     * 15 values: 16842960 at index 0, the adjacent pair 2130968576 and 2130968577 at indexes 1 and
     * 2, and twelve more up to 2130969751 at index 14.
     */
    public static final int[] attrIdsP2 = new int[]{
            16842960,
            2130968576,
            2130968577,
            2130968794,
            2130968963,
            2130969108,
            2130969109,
            2130969366,
            2130969371,
            2130969394,
            2130969414,
            2130969488,
            2130969725,
            2130969742,
            2130969751
    };
    /**
     * Four values; 2130969069 and 2130969070 at indexes 2 and 3 are adjacent.
     */
    public static final int[] attrIdsQ2 = new int[]{
            2130968632,
            2130968984,
            2130969069,
            2130969070
    };
    /**
     * 11 values: 2130968717 to 2130968720 at indexes 0 to 3 and 2130969277 to 2130969283 at
     * indexes 4 to 10, so from index 4 on index i holds 2130969273 + i.
     */
    public static final int[] attrIdsR2 = new int[]{
            2130968717,
            2130968718,
            2130968719,
            2130968720,
            2130969277,
            2130969278,
            2130969279,
            2130969280,
            2130969281,
            2130969282,
            2130969283
    };
    /**
     * Holds only one value, at index 0.
     */
    public static final int[] attrIdsS2 = new int[]{
            2130968863
    };
    /**
     * Four values; together with attrIdsU2 and attrIdsV2 it covers every value from 2130969779 to
     * 2130969788 exactly once, with 2130969781 and 2130969783, which fall in its gaps, being the
     * first two entries of attrIdsU2.
     */
    public static final int[] attrIdsT2 = new int[]{
            2130969779,
            2130969780,
            2130969782,
            2130969785
    };
    /**
     * Five values: 2130969781, 2130969783 and the run 2130969786 to 2130969788, none of which
     * attrIdsT2 holds.
     */
    public static final int[] attrIdsU2 = new int[]{
            2130969781,
            2130969783,
            2130969786,
            2130969787,
            2130969788
    };
    /**
     * Holds only 2130969784, the one value from 2130969779 to 2130969788 held by neither attrIdsT2
     * nor attrIdsU2.
     */
    public static final int[] attrIdsV2 = new int[]{
            2130969784
    };
}
