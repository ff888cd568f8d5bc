/*
 * Runs one boxing bout on a MIDP canvas: a 125 ms timed task is registered, scrollBy first streams
 * sprite sheets in one per tick through loadNextAsset, then advances clocks, animations, both
 * fighters' move state machines and hit checks, while paint draws ring, fighters, HUD, clock and
 * banners from the same fields. Player and opponent share one move numbering, 0 to 39, that
 * indexes the duration tables, moveData and moveAnimIndex, and setMove is where a move and its
 * timer are set for either side. A signed balance value, pushed by every landed punch, scrolls the
 * ring and puts a fighter into the stagger move 36 when it sits at +44 or −44. Callers construct
 * the screen with a game type, then call startStyle, resetFight and show in that order, as
 * endFight does when it chains arcade bouts. endFight releases the assets, writes results into
 * Rocky's static fields and picks the next screen.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The opponent is drawn on the left from its sheets as stored, and the player on the right with
 * every part flipped. Most tables below are indexed by one of three separate values: styleIndex
 * (opponent art and file row), artIndex (player art and file row) or styleId (opponent stats row),
 * the first two set in the constructor and the last in startStyle.
 */
public final class FightScreen extends Widget {

    /**
     * Palettes applied to ring.png in loadNextAsset: entry 0 for arcade bouts and for styleIndex
     * 3, otherwise entry world/2, so worlds 0 and 1 share entry 0, worlds 2 and 3 entry 1, and so
     * on.
     */
    private static final String[] fightScripts = {
        "fight_1.act", "fight_2.act", "fight_ex.act",
        "fight_34.act", "fight_5.act", "fight_5.act"
    };

    // opponent part files: {bodyPng, bodyAct, armPng, armAct, legPng, legAct, headPng, headAct, gearPng, gearAct}
    private static final String[][] enemyFiles = {
        {"R_BODY.png", "a_body.act", "R_ARM.png", "a_arm.act", "R_LEG.png", "usa_leg.act", "A_HEAD.png", "", "", ""},
        {"C_BODY.png", "c_bbody.act", "C_ARM.png", "c_barm.act", "C_LEG.png", "c_bleg.act", "C_HEAD.png", "", "", ""},
        {"C_BODY.png", "i_bbody.act", "C_ARM.png", "i_barm.act", "C_LEG.png", "i_bleg.act", "I_HEAD.png", "", "", ""},
        {"R_BODY.png", "a_body.act", "R_ARM.png", "a_arm.act", "R_LEG.png", "t_tleg.act", "MD_HEAD.png", "", "", ""},
        {"R_BODY.png", "r_body.act", "R_ARM.png", "t_arm.act", "R_LEG.png", "t_tleg.act", "R_HEAD.png", "t_head.act", "r_gear.png", "t_gear.act"},
        {"R_BODY.png", "a_body.act", "R_ARM.png", "a_tarm.act", "R_LEG.png", "a_tleg.act", "A_HEAD.png", "", "r_gear.png", "a_gear.act"},
        {"R_BODY.png", "r_body.act", "R_ARM.png", "r_arm.act", "R_LEG.png", "r_leg.act", "R_HEAD.png", "", "", ""}
    };

    // player part files, same layout as enemyFiles
    private static final String[][] playerFiles = {
        {"R_BODY.png", "r_body.act", "R_ARM.png", "r_arm.act", "R_LEG.png", "r_leg.act", "R_HEAD.png", "", "", ""},
        {"R_BODY.png", "r_body.act", "R_ARM.png", "r_arm.act", "R_LEG.png", "usa_leg.act", "R_HEAD.png", "", "", ""},
        {"R_BODY.png", "r_body.act", "R_ARM.png", "r_arm.act", "R_LEG.png", "usa_leg.act", "R_HEAD.png", "", "", ""},
        {"R_BODY.png", "r_old_body.act", "R_ARM.png", "r_old_arm.act", "R_LEG.png", "r_leg.act", "R_OLD_HEAD.png", "", "", ""},
        {"R_BODY.png", "r_body.act", "R_ARM.png", "r_arm.act", "R_LEG.png", "r_tleg.act", "R_HEAD.png", "", "r_gear.png", "r_gear.act"},
        {"R_BODY.png", "r_body.act", "R_ARM.png", "r_arm.act", "R_LEG.png", "r_tleg.act", "R_HEAD.png", "", "r_gear.png", "r_gear.act"},
        {"R_BODY.png", "r_body.act", "R_ARM.png", "r_arm.act", "R_LEG.png", "r_leg.act", "R_HEAD.png", "", "", ""},
        {"R_BODY.png", "a_body.act", "R_ARM.png", "a_arm.act", "R_LEG.png", "usa_leg.act", "A_HEAD.png", "", "", ""},
        {"C_BODY.png", "c_bbody.act", "C_ARM.png", "c_barm.act", "C_LEG.png", "c_bleg.act", "C_HEAD.png", "", "", ""},
        {"C_BODY.png", "i_bbody.act", "C_ARM.png", "i_barm.act", "C_LEG.png", "i_bleg.act", "I_HEAD.png", "", "", ""},
        {"R_BODY.png", "a_body.act", "R_ARM.png", "a_arm.act", "R_LEG.png", "t_tleg.act", "MD_HEAD.png", "", "", ""},
        {"R_BODY.png", "r_old_body.act", "R_ARM.png", "r_old_arm.act", "R_LEG.png", "usa_leg.act", "R_OLD_HEAD.png", "", "", ""}
    };

    /**
     * Horizontal nudge of the player's base x in drawPlayer, one entry per artIndex (0 to 11); the
     * value is subtracted from the right-side base, so a positive entry moves the player toward
     * the centre.
     */
    private static final int[] attackXOffsets = {2, 2, 2, 2, 2, 2, 2, 2, -2, -2, 2, 2};
    /**
     * Horizontal nudge of the opponent's base x in drawEnemy, one entry per styleIndex (0 to 6),
     * added to the left-side base.
     */
    private static final int[] hitXOffsets = {2, -2, -2, 2, 2, 2, 2};

    /**
     * Ring backdrop: 8 rows of 27 tile numbers, each a 23×23 cell of ring.png, which drawRing
     * reads 16 cells per row, so tile b comes from column b%16, row b/16. Tile 47, for example, is
     * cut from (15 × 23, 2 × 23) = (345, 46).
     */
    private static final byte[][] ringTiles = {
        {0, 0, 1, 2, 3, 4, 0, 0, 0, 0, 5, 6, 7, 8, 9, 10, 11, 0, 0, 0, 0, 12, 13, 14, 15, 0, 0},
        {0, 0, 16, 17, 18, 19, 0, 0, 0, 0, 20, 21, 22, 23, 24, 25, 26, 0, 0, 0, 0, 27, 28, 29, 30, 0, 0},
        {0, 0, 31, 32, 33, 34, 0, 0, 0, 0, 35, 36, 37, 38, 39, 40, 41, 0, 0, 0, 0, 42, 43, 44, 45, 0, 0},
        {46, 47, 46, 47, 46, 47, 46, 47, 46, 47, 46, 47, 46, 47, 46, 47, 46, 47, 46, 47, 46, 47, 46, 47, 46, 47, 46},
        {48, 49, 48, 49, 50, 49, 48, 49, 48, 49, 48, 49, 48, 49, 48, 49, 48, 49, 48, 49, 48, 49, 51, 49, 48, 49, 48},
        {52, 53, 54, 55, 56, 57, 58, 59, 60, 57, 58, 59, 60, 57, 58, 59, 60, 57, 58, 59, 60, 57, 61, 62, 63, 64, 65},
        {66, 67, 68, 69, 70, 71, 72, 73, 74, 71, 72, 73, 74, 71, 72, 73, 74, 71, 72, 73, 74, 71, 75, 76, 77, 78, 79},
        {80, 81, 82, 83, 84, 85, 86, 87, 88, 85, 86, 87, 88, 85, 86, 87, 88, 85, 86, 87, 88, 85, 89, 90, 91, 92, 93}
    };

    /**
     * Gym backdrop used in training, the same 8×27 grid against gym.png, which drawRing reads 15
     * cells per row: tile 101 is column 11, row 6, so it is cut from (253, 138).
     */
    private static final byte[][] gymTiles = {
        {0, 1, 2, 3, 4, 5, 6, 5, 5, 7, 8, 0, 0, 0, 0, 0, 9, 10, 0, 0, 6, 0, 11, 12, 13, 14, 0},
        {15, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 15, 15, 15, 15, 15, 25, 26, 22, 27, 20, 28, 29, 30, 15, 15, 15},
        {31, 32, 33, 32, 34, 35, 36, 37, 38, 31, 32, 32, 32, 32, 31, 32, 32, 32, 34, 35, 36, 37, 38, 31, 32, 32, 32},
        {101, 39, 40, 102, 41, 42, 43, 44, 45, 39, 39, 101, 39, 52, 39, 39, 39, 39, 41, 42, 43, 44, 45, 39, 39, 101, 39},
        {46, 39, 47, 39, 48, 49, 50, 51, 101, 39, 39, 39, 39, 102, 39, 39, 39, 101, 53, 49, 50, 51, 54, 55, 56, 57, 58},
        {59, 60, 61, 62, 63, 66, 66, 66, 66, 64, 65, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 67, 68, 69, 70, 71},
        {72, 73, 74, 75, 76, 79, 79, 79, 79, 77, 78, 79, 79, 79, 79, 80, 81, 79, 79, 79, 79, 79, 82, 83, 84, 85, 86},
        {87, 88, 89, 90, 91, 92, 92, 92, 92, 92, 92, 92, 92, 92, 93, 94, 95, 92, 92, 92, 92, 92, 96, 97, 98, 99, 100}
    };

    /**
     * Player timings for moves 0 to 23 in 125 ms units: setMove and animatePlayer read row move/3,
     * column move%3, one row per move triple. Move 19 uses row 6, column 1, giving 4 × 125 = 500
     * ms; moves 22 and 23 both use row 7, column 1, giving 375 ms.
     */
    private static final byte[][] frameDurations = {
        {1, 1, 2}, {3, 1, 2}, {4, 1, 2}, {2, 1, 2}, {1, 1, 2}, {2, 1, 2}, {1, 4, 1}, {1, 3, 1}
    };

    /**
     * Player timings in 125 ms units for moves 24 to 39, indexed by move − 24: idle (24) lasts 5 ×
     * 125 = 625 ms and the getting-up move 32 lasts 8 × 125 = 1000 ms.
     */
    private static final byte[] attackDurations = {5, 4, 4, 4, 4, 6, 6, 6, 8, 3, 3, 1, 5, 2, 2, 2};
    /**
     * Opponent counterpart of frameDurations, one 8×3 block per styleId; setMove and animateEnemy
     * index it [styleId][move/3][move%3].
     */
    private static final byte[][][] blockDurations = {
        {{1,1,2},{2,1,2},{4,1,2},{2,1,2},{1,1,2},{2,1,2},{1,5,1},{1,2,1}},
        {{1,1,2},{2,1,2},{4,1,2},{2,1,2},{1,1,2},{2,1,2},{1,5,1},{1,2,1}},
        {{1,1,2},{2,1,2},{4,1,2},{2,1,2},{1,1,2},{2,1,2},{1,5,1},{1,2,1}},
        {{1,1,2},{2,1,2},{4,1,2},{2,1,2},{1,1,2},{2,1,2},{1,5,1},{1,2,1}},
        {{1,1,2},{2,1,2},{4,1,2},{2,1,2},{1,1,2},{2,1,2},{1,5,1},{1,2,1}},
        {{1,1,2},{2,1,2},{4,1,2},{2,1,2},{1,1,2},{2,1,2},{1,5,1},{1,2,1}},
        {{1,1,2},{2,1,2},{4,1,2},{2,1,2},{1,1,2},{2,1,2},{1,5,1},{1,2,1}}
    };
    /**
     * Opponent counterpart of attackDurations, one row per styleId, indexed by move − 24 and
     * scaled by 125 ms.
     */
    private static final byte[][] counterDurations = {
        {4,10,3,3,3,12,6,6,8,3,3,1,4,2,2,2},
        {4,10,3,3,3,12,6,6,8,3,3,1,4,2,2,2},
        {4,10,3,3,3,12,6,6,8,3,3,1,4,2,2,2},
        {4,10,3,3,3,12,6,6,8,3,3,1,4,2,2,2},
        {4,10,3,3,3,12,6,6,8,3,3,1,4,2,2,2},
        {4,10,3,3,3,12,6,6,8,3,3,1,4,2,2,2},
        {4,10,3,3,3,12,6,6,8,3,3,1,4,2,2,2}
    };
    // per move: {x offsets per frame, y offsets per frame}
    private static final byte[][][] moveData = {
        {{-3,4},{0,0}},{{10},{0}},{{6,0},{0,0}},{{-1,12},{0,0}},{{18},{0}},
        {{15,12,5,0},{0,0,0,0}},{{-3,2,2},{0,0,0}},{{5},{0}},{{3,2,2,1,0},{0,0,0,0,0}},
        {{-3,4},{0,0}},{{10},{0}},{{6,0},{0,0}},{{-1,6},{0,0}},{{10},{0}},{{7,5,2,0},{0,0,0,0}},
        {{-3,2},{0,0}},{{5},{0}},{{3,2,2,1,0},{0,0,0,0,0}},
        {{-5},{0}},{{-12,-22,-32},{1,3,1}},{{-5},{0}},{{-2},{0}},{{-5},{0}},{{-5},{0}},
        {{0,0},{0,0}},{{0,0,0},{0,0,0}},
        {{-2,-4,-5,-4,-2},{0,0,0,0,0}},{{-2,-3,-4,-3,-2},{0,0,0,0,0}},{{-2,-5,-7,-5,-2},{0,0,0,0,0}},
        {{-4,0,4,0,-1},{1,2,3,2,1}},{{-2,-6,-15,-25,-50},{5,15,25,35,50}},{{-2,-6,-15,-25,-50},{5,15,25,35,50}},
        {{-25,0},{25,5}},{{9,9,9},{0,0,0}},{{9,9,9},{0,0,0}},{{-75,-75},{75,75}},
        {{0,0},{0,0}},{{-3},{0,0,0,0,0}},{{-3},{0,0,0,0,0}},{{-3},{0,0,0,0,0}}
    };
    /**
     * Opponent behaviour per styleId. The code reads column 6 (percent chance a planned slot is
     * kind 0), 8 (added to column 6 as the threshold for kind 1), 10 (chance of kind 2 once the
     * bar is full), 12 (chance an idle opponent reacts to an incoming punch), 14 (chance that
     * reaction is a dodge), 15 (stagger escape, divided by 4), 17 and 18 (idle time range in 125
     * ms units) and 19 and 20 (planned moves per sequence).
     */
    private static final byte[][] styleStats = {
        {0,0,0,0,0,0,70,80,30,20,50,50,45,100,60,70,50,5,10,1,2},
        {0,0,0,0,0,0,50,70,50,30,30,10,40,70,40,80,60,3,9,2,3},
        {0,0,0,0,0,0,30,70,70,30,60,0,20,0,70,60,30,3,8,3,4},
        {0,0,0,0,0,0,30,70,70,30,60,0,20,0,70,60,30,3,8,3,4},
        {0,0,0,0,0,0,30,70,20,20,90,90,50,50,20,90,70,5,11,4,5},
        {0,0,0,0,0,0,90,80,90,80,80,90,100,100,100,90,70,2,5,6,7},
        {0,0,0,0,0,0,70,80,30,20,50,50,20,60,50,60,50,5,11,1,2}
    };
    /**
     * Per styleId: initOpponent adds column 1 to a base health of 100 and derives punch damage
     * from column 2. Style 4, {20, 100, 90}, gives 200 health, light 3 + 90/20 = 7, medium 4 + 4 =
     * 8 and heavy 6 + 9 = 15.
     */
    private static final byte[][] bodySizes = {
        {60,50,20},{70,20,30},{30,75,80},{30,75,80},{20,100,90},{100,95,85},{20,20,20}
    };
    // animation index for each move
    private static final byte[] moveAnimIndex = {
        0,1,2, 6,7,8, 18,19,20, 3,4,5,
        6,7,8, 18,19,20, 12,12,12,
        9,10,9, 0,0, 17,15, 13,
        23,14,16, 22,
        0,0, 22, 11,
        24,26,25
    };
    // per-part [x,y,w,h] source rects and [x,y] pivots in the sprite sheets
    private static final int[][] rBodyRects = {
        {3,30,36,51},{261,92,46,53},{218,92,43,53},{228,44,49,48},{86,40,46,50},
        {127,93,52,51},{277,44,41,48},{318,44,42,46},{163,0,37,43},{248,0,36,44},
        {284,0,44,44},{81,90,46,51},{132,43,44,50},{36,87,45,51},{307,92,51,53},
        {176,43,52,49},{53,0,50,37},{200,0,48,43},{1,0,52,30},{0,81,36,51},
        {179,92,39,53},{39,37,47,50},{0,0,1,1},{103,0,60,40}};
    /**
     * Ten values per body frame of rBodyRects: [0],[1] is the body's anchor inside its rect, and
     * pairs [2,3], [4,5], [6,7], [8,9] are where parts 1 to 4 attach relative to the fighter's
     * base point. The draw methods read pair part*2, part*2+1 for the body frame currently shown,
     * and drawSweat uses the head pair.
     */
    private static final int[][] rBodyOffsets = {
        {25,50,-20,-2,2,-46,-14,-41,2,-46},{19,52,-13,-2,11,-48,-10,-41,11,-48},
        {25,52,-19,-2,6,-46,-12,-42,6,-46},{30,47,-9,-1,-19,-43,-29,-38,-19,-43},
        {21,49,-18,-2,7,-45,-6,-42,7,-45},{19,50,-12,-2,7,-50,32,-40,7,-50},
        {27,47,-19,-1,-1,-43,1,-35,-1,-43},{26,45,-16,-1,-5,-42,-16,-36,-5,-42},
        {20,42,-17,-1,4,-39,-2,-27,4,-39},{17,43,-16,-1,5,-39,2,-30,5,-39},
        {19,43,-17,-1,9,-40,-2,-31,9,-40},{24,49,-16,-2,-6,-49,-12,-40,-6,-49},
        {35,49,-19,-2,-12,-47,-23,-46,-12,-47},{26,50,-8,-1,0,-50,0,-39,0,-50},
        {23,52,8,-1,-4,-51,15,-45,-4,-51},{40,42,-10,4,-26,-38,-30,-26,-26,-38},
        {22,36,-20,-1,18,-29,3,-23,18,-29},{19,42,-18,-4,13,-37,-3,-29,13,-37},
        {21,29,-21,-7,19,-25,-1,-18,19,-25},{27,50,-19,-3,-5,-47,-19,-46,-5,-47},
        {19,52,-7,-3,1,-47,16,-43,1,-47},{16,49,-11,-3,-4,-48,20,-44,-4,-48},
        {0,0,0,0,0,0,0,0,0,0},{10,38,-1,0,38,-21,23,-13,38,-21}};
    /**
     * Head frames {x, y, w, h} of R_HEAD.png, paired by index with rHeadOffsets, whose {x, y} is
     * the point of the frame placed on the body's head attachment.
     */
    private static final int[][] rHeadRects = {
        {34,86,29,34},{31,120,31,36},{30,0,32,19},{9,19,32,32},{62,0,35,24},
        {73,24,31,25},{33,53,34,33},{67,53,34,33},{63,86,41,33},{62,120,32,37},
        {0,120,31,35},{0,0,30,16},{41,24,32,29},{3,86,31,34},{0,51,33,32}};
    private static final int[][] rHeadOffsets = {
        {8,25},{6,28},{8,16},{10,24},{31,21},{16,23},{25,25},
        {8,25},{5,18},{17,32},{21,28},{11,13},{3,9},{11,25},{9,24}};
    /**
     * Leg frames of R_LEG.png with their pivots in rLegOffsets, in the same pairing as the head
     * tables.
     */
    private static final int[][] rLegRects = {
        {181,17,32,18},{8,16,38,18},{83,17,34,18},{73,35,39,19},{176,0,38,17},
        {0,34,38,18},{108,0,32,17},{77,0,31,17},{46,17,37,18},{117,17,32,18},
        {140,0,36,17},{150,35,40,20},{38,0,39,16},{213,17,39,17},{112,35,38,20},
        {1,0,37,13},{149,17,32,18},{38,35,35,19},{214,0,38,17},{0,0,1,1},{190,35,45,20}};
    private static final int[][] rLegOffsets = {
        {3,1},{7,1},{4,1},{10,3},{9,0},{10,1},{3,1},{5,1},{5,0},{0,0},
        {6,1},{9,7},{2,8},{2,0},{4,1},{20,4},{3,0},{1,3},{7,0},{0,0},{12,7}};
    /**
     * Arm frames of R_ARM.png with pivots in rArmOffsets; this sheet runs past x 900, and
     * drawPlayer's flipped source x depends on the real image width, not on these numbers alone.
     */
    private static final int[][] rArmRects = {
        {527,38,61,45},{274,35,121,47},{797,41,82,43},{713,40,84,43},{557,0,68,38},
        {478,0,79,37},{297,0,90,35},{218,0,79,32},{76,0,50,31},{387,0,91,35},
        {830,0,46,41},{395,35,67,47},{1,0,75,28},{879,41,61,43},{54,31,54,55},
        {177,32,97,49},{625,0,102,39},{462,37,65,45},{727,0,103,40},{126,0,92,31},
        {108,31,69,51},{876,0,61,41},{643,39,70,44},{0,0,1,1},{588,39,55,45}};
    private static final int[][] rArmOffsets = {
        {13,8},{19,20},{20,11},{26,12},{31,8},{11,23},{33,14},{31,6},{27,8},{29,12},
        {7,16},{18,28},{28,10},{19,4},{7,12},{40,10},{29,16},{11,10},{40,13},{30,11},
        {12,3},{46,14},{47,16},{0,0},{21,19}};
    /**
     * Body frames of C_BODY.png, used with /club.anm; cBodyOffsets below has the same ten-column
     * layout as rBodyOffsets.
     */
    private static final int[][] cBodyRects = {
        {104,45,42,60},{96,105,50,60},{47,105,49,60},{196,108,53,60},{358,0,53,54},
        {349,54,63,55},{13,36,46,60},{146,107,50,60},{194,49,45,58},{307,0,51,54},
        {301,54,48,56},{59,45,45,60},{146,45,48,59},{0,96,47,60},{239,51,62,57},
        {199,0,53,49},{71,0,60,45},{252,0,55,51},{1,0,70,36},{293,110,45,61},
        {249,108,44,61},{338,110,52,61},{0,0,1,1},{131,0,68,45}};
    /**
     * The gear columns [8],[9] are zero in every row, so a gear part on these bodies would be
     * placed from the base point itself; the enemyFiles and playerFiles rows using C_BODY name no
     * gear sheet, so slot 4 stays empty for them.
     */
    private static final int[][] cBodyOffsets = {
        {27,59,-25,-1,2,-54,0,-44,0,0},{21,59,-21,-1,10,-52,3,-48,0,0},
        {27,59,-25,-1,5,-53,2,-46,0,0},{28,59,-8,0,-16,-50,15,-52,0,0},
        {25,53,-22,0,11,-46,-7,-33,0,0},{16,54,-16,-4,13,-54,37,-45,0,0},
        {22,59,-10,-1,7,-54,12,-47,0,0},{33,59,-23,-2,-16,-50,-24,-43,0,0},
        {26,57,-22,0,-6,-51,-8,-36,0,0},{11,53,-9,0,21,-45,24,-27,0,0},
        {26,55,-25,-3,4,-49,0,-36,0,0},{27,59,-21,0,-4,-54,-9,-48,0,0},
        {39,50,-21,4,-17,-45,-25,-41,0,0},{35,60,-20,-1,-18,-60,-4,-53,0,0},
        {31,56,-2,-1,-2,-56,20,-47,0,0},{45,44,-19,4,-28,-42,-27,-22,0,0},
        {28,44,-26,-1,21,-34,9,-26,0,0},{26,50,-25,0,5,-45,-8,-37,0,0},
        {10,34,-9,-8,33,-24,19,-20,0,0},{29,60,-20,0,-3,-56,-14,-51,0,0},
        {20,60,-6,0,-6,-46,12,-49,0,0},{20,60,-13,0,-1,-60,25,-54,0,0},
        {0,0,-1,0,0,0,0,0,0,0},{4,43,2,0,56,-29,34,-17,0,0}};
    /**
     * Head frames of C_HEAD.png paired with cHeadOffsets; frame 3 is a 1×1 rect at the origin with
     * pivot (0, 0).
     */
    private static final int[][] cHeadRects = {
        {187,0,29,37},{116,32,28,39},{57,0,33,25},{0,0,1,1},{1,0,27,24},
        {90,0,30,26},{58,25,29,40},{0,24,29,41},{175,37,41,37},{87,26,29,39},
        {144,37,31,38},{28,0,29,24},{120,0,40,32},{160,0,27,37},{29,25,29,40}};
    private static final int[][] cHeadOffsets = {
        {4,26},{3,32},{9,23},{0,0},{10,20},{21,23},{23,25},{6,26},{7,19},{18,35},
        {15,37},{10,21},{7,3},{6,27},{1,28}};
    /**
     * Leg frames of C_LEG.png with pivots in cLegOffsets.
     */
    private static final int[][] cLegRects = {
        {3,18,37,21},{45,38,47,21},{260,0,44,19},{223,19,47,19},{126,19,49,19},
        {134,38,48,22},{87,18,39,20},{39,0,39,18},{270,19,46,19},{1,0,38,17},
        {174,0,42,19},{182,38,46,23},{92,38,42,22},{40,18,47,20},{175,19,48,19},
        {78,0,57,18},{135,0,39,19},{0,39,45,21},{216,0,44,19},{0,0,1,1},{228,38,62,25}};
    private static final int[][] cLegOffsets = {
        {3,2},{8,2},{7,0},{8,1},{13,1},{11,0},{3,0},{4,0},{9,1},{3,2},
        {12,1},{2,4},{1,8},{3,1},{4,1},{27,5},{6,1},{5,3},{9,1},{0,0},{14,6}};
    /**
     * Arm frames of C_ARM.png with pivots in cArmOffsets.
     */
    private static final int[][] cArmRects = {
        {838,47,51,52},{873,0,137,47},{228,41,86,57},{314,41,96,56},{173,0,67,41},
        {345,0,156,41},{648,0,106,46},{501,0,98,42},{714,46,59,53},{754,0,119,46},
        {963,47,53,48},{55,38,72,63},{1,0,78,32},{584,46,73,56},{599,0,49,44},
        {2,32,53,64},{127,41,101,59},{889,47,74,48},{240,0,105,41},{79,0,94,38},
        {498,42,86,56},{773,46,65,52},{410,41,88,56},{0,0,1,1},{657,46,57,54}};
    private static final int[][] cArmOffsets = {
        {14,10},{36,13},{29,15},{70,10},{28,20},{62,18},{41,14},{33,14},{29,13},
        {47,20},{11,15},{21,30},{32,13},{23,12},{9,10},{9,9},{35,24},{14,13},
        {24,13},{32,13},{25,8},{43,15},{65,20},{0,0},{22,18}};
    /**
     * Gear frames of r_gear.png, put in slot 4 for both fighters; they are drawn only when the
     * fighter's file row names a gear sheet, since a null image slot is skipped.
     */
    private static final int[][] gearRects = {
        {0,258,31,27},{0,57,27,21},{7,10,25,13},{0,204,31,27},{0,23,27,15},
        {2,38,30,19},{1,231,31,27},{0,312,31,27},{6,78,26,24},{0,102,29,25},
        {5,178,27,26},{0,0,21,10},{0,152,21,26},{1,285,31,27},{2,127,30,25}};
    private static final int[][] gearOffsets = {
        {10,19},{5,18},{7,10},{11,19},{24,13},{16,16},{22,20},{10,19},{1,14},
        {19,24},{22,22},{9,7},{1,9},{10,18},{9,17}};
    /**
     * Heads of A_HEAD.png, used for the opponent in styleIndex 0 and 5, and for the player in
     * story world 9 and in arcade artIndex 7.
     */
    private static final int[][] aHeadRects = {
        {0,49,26,31},{77,26,25,30},{24,0,26,18},{26,54,27,31},{50,0,25,23},
        {75,0,25,24},{50,24,27,30},{80,56,27,32},{102,26,34,29},{107,55,24,33},
        {26,18,24,31},{0,0,24,16},{100,0,32,26},{0,18,26,31},{53,56,27,31}};
    private static final int[][] aHeadOffsets = {
        {7,22},{3,23},{6,15},{9,23},{22,20},{12,22},{19,23},{8,24},{5,15},
        {15,28},{20,24},{10,13},{3,9},{6,22},{7,23}};
    /**
     * Heads of I_HEAD.png, for the opponent in styleIndex 2 and the arcade player in artIndex 9.
     */
    private static final int[][] iHeadRects = {
        {97,27,27,35},{0,59,27,37},{99,0,33,27},{0,0,1,1},{31,0,29,24},
        {60,0,39,26},{118,62,35,41},{27,61,32,38},{57,26,40,35},{1,23,30,36},
        {59,61,26,39},{1,0,30,23},{124,27,36,33},{31,24,26,36},{85,62,33,41}};
    private static final int[][] iHeadOffsets = {
        {7,32},{3,30},{7,25},{0,0},{17,20},{31,23},{34,30},{5,31},{4,21},{17,33},
        {13,38},{12,21},{5,6},{6,31},{0,33}};
    /**
     * Heads of MD_HEAD.png, for the opponent in styleIndex 3 and the arcade player in artIndex 10.
     */
    private static final int[][] mdHeadRects = {
        {186,31,26,32},{159,31,27,32},{53,0,32,22},{1,0,25,21},{1,0,25,21},
        {85,0,29,24},{101,30,29,34},{72,24,29,34},{33,22,39,34},{130,31,29,33},
        {2,21,31,35},{26,0,27,21},{114,0,37,30},{151,0,27,31},{178,0,28,31}};
    private static final int[][] mdHeadOffsets = {
        {3,25},{3,28},{8,20},{8,18},{8,18},{21,21},{23,22},{5,22},{6,18},
        {20,30},{15,34},{9,18},{7,3},{6,25},{1,23}};
    // spark sprite rects and centres
    private static final int[][] flashRects = {
        {7,13,21,21},{5,0,7,7},{12,0,13,13},{0,0,5,5}};
    /**
     * Centres subtracted from a spark's position, so each flash frame is drawn centred on the same
     * point whatever its size.
     */
    private static final int[][] flashOffsets = {
        {10,10},{3,3},{6,6},{2,2}};
    /**
     * The one spark sequence of flashRects indexes; on reaching −1, scrollBy re-rolls that spark
     * at a new place. A spark whose frame counter is still negative is waiting and drawRing skips
     * it.
     */
    private static final int[][] sparkIndex = {{1,0,2,3,-1}};
    /**
     * Sweat splash frames of SWEAT.png; sweatOffsets holds each frame's centre.
     */
    private static final int[][] sweatRects = {
        {24,0,25,16},{0,0,9,8},{9,0,15,12},{42,18,30,23},{8,16,34,30},{49,0,22,18}};
    private static final int[][] sweatOffsets = {
        {24,10},{8,6},{14,6},{29,12},{33,16},{18,10}};
    /**
     * Three splash sequences, one per sweat kind 0 to 2, each two frames and then −1; scrollBy
     * walks sweatFrame along a row.
     */
    private static final int[][] sweatFrames = {{1,0,-1},{2,3,-1},{5,4,-1}};
    /**
     * Glyph rects in CLOCK_FT.png: drawClock draws index 0 to 9 for the matching digit value and
     * index 10 between minutes and tens.
     */
    private static final int[][] timerDigitRects = {
        {0,11,6,11},{3,0,5,11},{0,44,6,11},{6,44,6,11},{6,22,6,11},
        {8,0,6,11},{0,22,6,11},{6,11,6,11},{6,33,6,11},{0,33,6,11},
        {0,0,3,9},{0,55,15,9}};
    private static final int[][] bellRects = {
        {0,0,21,21},{21,0,31,21},{52,0,44,21},{96,0,51,21}};
    /**
     * Row 0 is a single still frame and row 1 a three-frame sequence: nextRound and the end of the
     * intro set bellRow to 1, scrollBy advances bellFrame each tick, and drawHud returns to row 0
     * on −1 or on an index past the row's end.
     */
    private static final int[][] bellFrames = {{0,-1},{1,2,3,-1}};
    /**
     * Maps a banner number to a row of textRects: drawBanner uses entries 0 to 9 for the count, 10
     * to 13 for endingKind, 14 for the later intro banner, and 16 together with entry roundNumber
     * for the round label.
     */
    private static final int[][] bannerRects = {
        {10,-1},{11,-1},{12,-1},{13,-1},{14,-1},{15,-1},{16,-1},{17,-1},{18,-1},
        {9,-1},{1,-1},{2,-1},{4,-1},{5,-1},{6,-1},{3,-1},{0,-1},{7,-1},{8,-1}};

    /**
     * Rows {x, y, w, h} of the name sheet read by drawHud: row styleIndex + 1 (wrapped) for the
     * opponent and row artIndex − 6 for the player.
     */
    public static int[][] layoutTable;
    /**
     * Rows {x, y, w, h} of the Text sheet, reached through bannerRects in drawBanner.
     */
    public static int[][] textRects;

    static {
        byte[][] unusedRingMap = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 0, 0, 0, 0, 0},
                {4, 4, 4, 4, 4, 4, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 7, 8, 9, 10, 0, 0, 0, 0},
                {11, 11, 11, 11, 11, 11, 5, 12, 13, 0, 14, 15, 0, 0, 16, 0, 0, 17, 18, 19, 20, 21, 22, 23, 14, 15, 0},
                {24, 25, 26, 11, 11, 11, 5, 27, 28, 0, 29, 30, 0, 0, 31, 0, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42},
                {43, 44, 45, 46, 11, 11, 47, 48, 49, 0, 0, 0, 0, 0, 50, 0, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61},
                {62, 63, 64, 65, 66, 11, 67, 68, 69, 0, 0, 0, 0, 0, 70, 0, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81},
                {82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 92, 92, 92, 93, 92, 94, 95, 96, 97, 98, 99, 100, 101, 102,
                103, 104}};
        int[][] unusedRectsA = {{UiLayout.screenHeight, 86, 41, 33}, {139, 55, 83, 30}, {249, 86, 53, 31}, {2, 23, 58, 30},
                {186, 0, 46, 26}, {118, 0, 68, 23}, {286, 0, 62, 26}, {232, 0, 54, 26}, {282, 26, 34, 28},
                {179, 26, 61, 29}, {316, 26, 32, 28}, {302, 85, 46, 31}, {0, 0, 54, 20}, {260, 54, 43, 31},
                {5, 83, 39, 41}, {44, 83, 69, 36}, {65, 53, 74, 30}, {163, 85, 45, 33}, {108, 23, 71, 29},
                {54, 0, 64, 23}, {113, 85, 50, 36}, {240, 26, 42, 28}, {60, 23, 48, 30}, {0, 53, 65, 30},
                {222, 55, 38, 31}};
        int[][] unusedOffsetsA = {{8, 5}, {14, 8}, {14, 7}, {20, 6}, {17, 4}, {19, 9}, {21, 6}, {17, 6}, {14, 8},
                {25, 8}, {7, 8}, {8, 15}, {19, 6}, {12, 3}, {7, 4}, {25, 5}, {39, 4}, {9, 3}, {26, 7}, {39, 17},
                {9, 3}, {29, 5}, {34, 15}, {43, 16}, {6, 8}};
        int[][] unusedRectsB = {{89, 0, 25, 21}, {95, 43, 24, 25}, {23, 0, 23, 16}, {77, 21, 25, 22}, {68, 0, 21, 21},
                {46, 0, 22, 20}, {52, 21, 25, 22}, {48, 43, 25, 24}, {27, 20, 25, 22}, {73, 43, 22, 25},
                {102, 21, 22, 22}, {0, 0, 23, 15}, {0, 38, 23, 23}, {2, 16, 25, 22}, {23, 42, 25, 23}};
        int[][] unusedOffsetsB = {{8, 20}, {9, 24}, {9, 15}, {9, 21}, {13, 20}, {12, 19}, {16, 21}, {8, 23}, {0, 17},
                {12, 24}, {17, 21}, {11, 14}, {0, 10}, {9, 21}, {6, 22}};
        int[][] digitIndexes = {{0, -1}, {1, -1}, {2, -1}, {3, -1}, {4, -1}, {5, -1}, {6, -1}, {7, -1}, {8, -1},
                {9, -1}, {10, -1}};
        int[][] digitIndexes2 = {{0, -1}, {1, -1}, {2, -1}, {3, -1}, {4, -1}, {5, -1}};
    }

    // ── assets ──
    private Image ringImage;
    /**
     * flags.png holds three strips stacked vertically; drawRing takes the second strip for
     * styleIndex 2 and the first otherwise.
     */
    private Image flagsImage;
    /**
     * Crowd flash sprites (cflash.png), cut by flashRects.
     */
    private Image flashImage;
    /**
     * Per-language Text sheet with the banners, loaded in step 11.
     */
    private Image textImage;
    private Image bellImage;
    /**
     * Two strips of lifebars.png: the lower one is drawn as the empty bar, the upper as the fill.
     */
    private Image lifeBarImage;
    /**
     * Four strips of subbars.png for the power bars; see drawHud.
     */
    private Image subBarImage;
    private Image clockImage;
    private Image nameImage;
    private Image lampImage;
    /**
     * Sheets per part slot: 0 body, 1 legs, 2 head, 3 arms, 4 gear. The slot number is also the
     * part number in the .anm frames and the index into the Rects and Pivots arrays, so all three
     * must stay in the same order.
     */
    private Image[] playerImages = new Image[5];
    private Image[] enemyImages = new Image[5];
    /**
     * Per-slot source rect tables; slot 0 holds body rects, while the body's anchor and attachment
     * points live in playerBodyOffsets, not playerPivots[0].
     */
    private int[][][] playerRects = new int[5][][];
    private int[][][] playerPivots = new int[5][][];
    private int[][] playerBodyOffsets;
    private int[][][] enemyRects = new int[5][][];
    private int[][][] enemyPivots = new int[5][][];
    private int[][] enemyBodyOffsets;
    /**
     * Animations from loadAnim (30 entries), each a byte array holding the header, part flags,
     * part offsets and frame data described there.
     */
    private byte[][] playerAnims;
    /**
     * Scratch that applyFrame fills on each draw: row p holds {frame, layer, dx, dy} for part p.
     * drawSweat reuses the rows drawPlayer and drawEnemy left behind earlier in the same paint.
     */
    private byte[][] playerFrame;
    private byte[][] enemyAnims;
    private byte[][] enemyFrame;
    private BitmapFont promptFont;
    private Image sweatImage;

    // ── input / balance state ──
    private int pendingKey;
    /**
     * Escape odds from the stagger move 36, as a percent: setMove seeds it at 1 on entering the
     * stagger with none built up, handleEvent adds one per fresh key press while staggered, and
     * updatePlayer breaks out when a 1–100 roll is at or below it. initRound and the knockedBack
     * pull-back clear it.
     */
    private int rageCount;
    /**
     * Set when either fighter breaks out of a stagger; while set, scrollBy pulls balance two
     * points per tick back inside ±30 and clears the flag once there.
     */
    private boolean knockedBack;
    /**
     * Signed tug between the fighters: punches landing on the player raise it and punches on the
     * opponent lower it. setMove clamps it to ±44 and turns idle into stagger 36 at exactly +44
     * (player) or −44 (opponent). drawRing scrolls the backdrop by balance × 4.2 px, so 44 shifts
     * it 184 px.
     */
    private short balance;
    /**
     * True places the splash at the player's head, false at the opponent's.
     */
    private boolean sweatMirrored;
    /**
     * Row of sweatFrames being played, or −1 for none; paint draws the splash only when it is not
     * −1.
     */
    private int sweatKind;
    private byte sweatFrame;
    /**
     * Opponent art (0 to 6): indexes enemyFiles, hitXOffsets and the name row, and picks the
     * animation file and head tables in initOpponent.
     */
    private int styleIndex;
    /**
     * Player art row (0 to 11) in playerFiles and attackXOffsets; values 6 to 10 pick the arcade
     * tables in initPlayer.
     */
    private int artIndex;

    // ── hit feedback ──
    private boolean roundIntro;
    /**
     * Flipped on every paint by drawHud; the opponent's life bar at or under 20% fills only on
     * alternate paints, which makes it blink. subFlash does the same for the player.
     */
    private boolean lifeFlash;
    private boolean subFlash;
    /**
     * While set and outside training, drawRing draws the crowd sparks and scrollBy advances them.
     */
    private boolean sparksActive;
    /**
     * Number of live spark slots out of four: 1, 2 or 4 from startSparks, 0 after clearSparks.
     */
    private byte sparkCount;
    /**
     * Per spark: frame counter into sparkIndex (negative while waiting to start) and its screen
     * position.
     */
    private int[] sparkFrames = new int[4];
    private int[] sparkXs = new int[4];
    private int[] sparkYs = new int[4];

    /**
     * Consecutive light hits on the opponent: checkPlayerHit adds one per landed move 1 or 10 and
     * resets on other hits, a dodge or a block. At 3 the key for move 0 throws move 9 instead, and
     * tryPlayerMove sets the count to 1 when move 9 starts.
     */
    private byte comboCount;

    // ── player stats ──
    private int lightDamage;
    /**
     * Player punch damage from strength; see initPlayer.
     */
    private int midDamage;
    private int heavyDamage;
    /**
     * Training tallies that scrollBy turns into stat gains: 3 counterPoints give strength, 6
     * stylePoints give speed and 4 guardPoints give health.
     */
    private byte counterPoints;
    private byte stylePoints;
    private byte guardPoints;
    /**
     * Trained stats copied in the constructor; scrollBy raises them during training and endFight
     * writes them back.
     */
    private byte savedStrength;
    private byte savedSpeed;
    private byte savedHealth;

    /**
     * Player move. Moves 0 to 20 come in triples k*3, k*3+1, k*3+2 whose middle one is the contact
     * move checkPlayerHit counts. 21 waits for an incoming punch and becomes 22 or 23, which halve
     * damage; 24 is idle; 26 to 28 react to a hit; 29 is stunned; 30 and 31 lead to 35, the count
     * drawBanner shows; 32 follows the count; 33 and 34 hold until the bout ends; 36 and above are
     * the stagger.
     */
    private int moveState;
    /**
     * Milliseconds left in moveState; updatePlayer counts it down and changes move at zero, and
     * each fresh key press during a count cuts 100 ms.
     */
    private int moveTimer;
    private int playerHealth;
    private short damageDealt;
    /**
     * Counted by the hit checks and cleared at each round change.
     */
    private byte hitCount;
    private byte blockCount;
    /**
     * Three slots cleared by initPlayer and at the end of the opponent's stunned move.
     */
    private byte[] cooldowns = new byte[3];
    /**
     * Player knockdowns this round, cleared by nextRound: they widen the count time in setMove,
     * and in training three of them end the bout and halve the kept stat gains.
     */
    private byte knockdowns;
    /**
     * Ticks spent in dodge move 19; animatePlayer adds 2 to balance on the first one.
     */
    private byte dodgeCount;
    /**
     * Remaining stun time; setMove starts it at 6000 ms along with stunned.
     */
    private short stunTimer;
    private boolean stunned;
    /**
     * Milliseconds before keys for moves 0, 3 and 6 work again: set to maxHitPause when moves 0,
     * 3, 6 or 9 start, raised by 125 when a punch is blocked, and drained by scrollBy.
     */
    private int hitPause;
    /**
     * (90 − speed) × 8 ms, floored at 0: speed 30 gives 480 ms, speed 90 and above gives none.
     */
    private int maxHitPause;
    /**
     * Index into playerAnims: moveAnimIndex[moveState] or its alternate moveAnimIndex[moveState +
     * 9].
     */
    private byte animIndex;
    private int animFrame;
    /**
     * Milliseconds left over after the last whole frame step in animatePlayer.
     */
    private int animTick;
    /**
     * Displacement of the whole player sprite, set by animatePlayer from moveData or the idle bob
     * and by setMove when getting up or falling.
     */
    private int offsetX = 0;
    private short offsetY = 0;

    // ── enemy state ──
    private int styleId;
    /**
     * Opponent punch damage, from bodySizes column 2 and overwritten by initRound in the scripted
     * bouts.
     */
    private int enemyLightDamage;
    private int enemyMidDamage;
    private int enemyHeavyDamage;
    private int maxHealth;
    private int maxEnemyHealth;
    /**
     * Idle time range in 125 ms units, from styleStats columns 17 and 18.
     */
    private byte minIdleTime;
    private byte maxIdleTime;
    /**
     * Opponent move, same numbering as moveState.
     */
    private int enemyMove;
    private int enemyTimer;
    private int enemyHealth;
    private short enemyDamageDealt;
    private byte enemyKnockdowns;
    /**
     * Planned punch kinds: playNextMove starts move kind × 3, so kind 0 gives move 0, 1 gives 3, 2
     * gives 6 and 3 gives 9. Eighteen slots fit the longest scripted sequence.
     */
    private byte[] enemyMoves = new byte[18];
    /**
     * Length of the plan; set to 0 once enemyMoveIndex passes it, which makes the next
     * playNextMove replan.
     */
    private int enemyMoveCount;
    private byte enemyMoveIndex;
    private byte enemyDodgeCount;
    private short enemyStunTimer;
    private boolean enemyStunned;
    private byte enemyAnimIndex;
    private int enemyAnimFrame;
    private int enemyAnimTick;
    private short enemyOffsetX = 0;
    private short enemyOffsetY = 0;
    /**
     * Current row and frame of bellFrames; see drawHud.
     */
    private byte bellRow;
    private byte bellFrame;

    // ── flow state ──
    private boolean paused;
    /**
     * Training bout: gym backdrop, no round clock, stat gains and knockdown lamps.
     */
    private boolean inTraining;
    private boolean inArcade;
    /**
     * Story-mode clock in ms, from 180000. scrollBy takes three times the real slice while input
     * is open, so the displayed 3:00 lasts 60 s, and at zero nextRound runs.
     */
    private int roundTimer;
    /**
     * Blocks tryPlayerMove; set at reset, knockdown, round change and bout end, cleared when the
     * intro finishes or a fighter's move 32 ends.
     */
    private boolean inputLocked;
    /**
     * Millisecond counter shared by both sides: animatePlayer advances and resets it for the
     * player's idle bob, setMove resets it, and animateEnemy reads the same value for the
     * opponent's bob, so the two bobs follow one clock.
     */
    private int accumulator;
    /**
     * Milliseconds since a fighter entered move 35; drawBanner shows it in whole seconds and
     * scrollBy ends the bout at 10000 for a downed player.
     */
    private int moveElapsed;
    /**
     * 0 to 4 in story mode; resetFight sets 8 for training and arcade, where the clock does not
     * run down, so rounds do not advance.
     */
    private byte roundNumber;
    /**
     * Milliseconds into the round intro, capped at 4000, which means the intro is over.
     */
    private int introTime;
    /**
     * Set by declareKnockout: the next end of a count then goes to the final poses instead of
     * getting up.
     */
    private boolean finalSwing;
    /**
     * While set, scrollBy adds to endingTimer and calls endFight at 3000 ms, and updateEnemy does
     * nothing.
     */
    private boolean endingFight;
    private int endingTimer;
    /**
     * Picks the result banner: 0 from declareKnockout, 2 or 3 from endOnPoints, −1 for none; it is
     * also the kind passed to startSparks.
     */
    private int endingKind;
    /**
     * Makes drawClock show 0:00 after a points decision.
     */
    private boolean timerHidden;
    /**
     * Cycles 0, 1, 2 each tick and picks the strip a full power bar is drawn from.
     */
    private int blinkPhase;
    /**
     * x of the scrolling popup text, moved 10 px left per paint.
     */
    private short popupX;
    private int popupId;
    /**
     * counterOpen is set by playNextMove; updatePlayer sets counterFlag while counterOpen is set;
     * startStyle sets both from the style.
     */
    private boolean counterOpen;
    private boolean counterFlag;

    // ── display overlays ──
    private boolean showSign;
    /**
     * Paint counter for the blinking prompt in drawSign.
     */
    private int signCount;
    /**
     * Power bars, 0 to 100: a landed punch moves 12 points from one side to the other and a stun
     * 20. A full player bar enables the move 6 key, a full opponent bar makes planEnemyMoves
     * choose kind 2.
     */
    private byte playerBarTarget;
    private byte enemyBarTarget;
    /**
     * Handshake with paint: scrollBy sets it after a tick and skips further ticks until paint
     * clears it, so the logic does not run ahead of drawing.
     */
    private boolean drawn = false;

    // ═════════════════════════════════════════════════════════════
    //  animation data
    // ═════════════════════════════════════════════════════════════

    private static byte[][] loadAnim(String name, int expected) {
        // Reads an .anm resource. Header: byte version (at most 16), byte type (must be 1) and
        // short count (must equal expected); then per animation four bytes frames, parts,
        // frameSize, layers, one flag byte per part, and frames × frameSize bytes of frame data. A
        // mismatch or read error returns null.
        InputStream in = null;
        try {
            in = name.getClass().getResourceAsStream(name);
            DataInputStream stream = new DataInputStream(in);
            byte version = stream.readByte();
            byte type = stream.readByte();
            short count = stream.readShort();
            if (version <= 16 && type == 1 && count == expected) {
                byte[][] anims = new byte[count][];
                if (null == anims) {
                    return null;
                }
                for (int i = 0; i < count; i++) {
                    anims[i] = null;
                }
                for (int i = 0; i < count; i++) {
                    byte frames = stream.readByte();
                    byte parts = stream.readByte();
                    byte frameSize = stream.readByte();
                    byte layers = stream.readByte();
                    // Each animation becomes one array: [0..3] the header, then the part flags,
                    // then each part's byte offset inside a frame, then the raw frames. For flags
                    // 2, 4, 2 the offsets are 0, 2, 6, and frameSize is expected to be 8.
                    anims[i] = new byte[4 + parts + parts + frames * frameSize];
                    if (null == anims[i]) {
                        return null;
                    }
                    byte[] anim = anims[i];
                    anim[0] = frames;
                    anim[1] = parts;
                    anim[2] = frameSize;
                    anim[3] = layers;
                    // per-part field flags followed by each part's offset inside a frame
                    byte offset = 0;
                    // A part's flag is also its byte count in every frame, so its offset is the
                    // running sum of the earlier flags; the offsets are stored as bytes, which
                    // holds sums up to 127.
                    for (int j = 0; j < parts; j++) {
                        anim[4 + j + parts] = offset;
                        anim[4 + j] = stream.readByte();
                        offset += anim[4 + j];
                    }
                    // Frame data goes straight after the two tables, where applyFrame expects it.
                    stream.readFully(anim, 4 + parts + parts, frames * frameSize);
                }
                return anims;
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // If the resource was missing, the first read already threw and returned null, and
                // close then throws on the null stream; the empty catch absorbs that.
                in.close();
            } catch (Exception e) {
            }
        }
    }

    // unpacks one frame into out[part] = {image frame, layer, dx, dy}
    private static void applyFrame(byte[][] anim, int index, int frame, byte[][] out) {
        // Decodes frame `frame` of animation `index` into out, one row per part. The part's flag
        // picks the layout: 1 is frame only, 2 frame and layer, 3 frame, dx, dy, 4 frame, layer,
        // dx, dy; missing fields become 0. A frame value of −1 later tells the draw loops to skip
        // the part.
        byte[] data = anim[index];
        byte frameSize = data[2];
        byte parts = data[1];
        // Start of this frame: after the 4-byte header and the flag and offset tables (parts bytes
        // each), plus frame × frameSize.
        int base = 4 + parts + parts + frame * frameSize;
        for (int part = 0; part < parts; part++) {
            byte[] target = out[part];
            byte flags = data[4 + part];
            int pos = base + data[4 + parts + part];
            target[0] = data[pos];
            // Odd flags (1 and 3) carry no layer byte, so those parts are drawn in layer 0.
            target[1] = (flags & 1) == 0 ? data[pos + 1] : 0;
            if (flags == 3) {
                target[2] = data[pos + 1];
                target[3] = data[pos + 2];
            } else if (flags == 4) {
                target[2] = data[pos + 2];
                target[3] = data[pos + 3];
            } else {
                target[2] = 0;
                target[3] = 0;
            }
        }
    }

    /**
     * Highest layer number of the animation; the draw loops use it inclusively.
     */
    private static int layerCount(byte[][] anim, int index) {
        return anim[index][3];
    }

    private static int partCount(byte[][] anim, int index) {
        return anim[index][1];
    }

    /**
     * Only unpausing resumes the canvas.
     */
    public final void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            Rocky.gameCanvas.resume();
        }
    }

    public final boolean isNotArcade() {
        if (inArcade) {
            return false;
        }
        return true;
    }

    // ═════════════════════════════════════════════════════════════
    //  constructor
    // ═════════════════════════════════════════════════════════════

    public FightScreen(int gameType) {
        // Passes the full screen size to setup. gameType 1 is training, 2 arcade, anything else
        // story; the branches set styleIndex, artIndex and the mode flags, then
        // Rocky.opponentStyle, which the caller passes to startStyle as the stats row.
        setup(null, 0, 0, 0,
              UiLayout.screenWidth, UiLayout.screenHeight, 0);

        // Snapshot of the trained stats; scrollBy adds training gains to these and endFight
        // restores or halves from them.
        savedSpeed = Rocky.trainedSpeed;
        savedHealth = Rocky.trainedHealth;
        savedStrength = Rocky.trainedStrength;

        if (gameType == 1) { // training
            // Training opponents use art 4 in worlds 0–5 and 10–13 and art 5 otherwise, and the
            // player's art follows.
            switch (Rocky.world) {
                case 0: case 1: case 2: case 3: case 4: case 5:
                case 10: case 11: case 12: case 13:
                    styleIndex = 4; break;
                default:
                    styleIndex = 5; break;
            }
            artIndex = styleIndex;
            inTraining = true;
            inArcade = false;
        } else if (gameType == 2) { // arcade
            // Rerolls until the style differs from the previous arcade bout's; styleIndex starts
            // equal to it, so the loop runs at least once.
            styleIndex = Rocky.lastArcadeStyle;
            while (styleIndex == Rocky.lastArcadeStyle) {
                styleIndex = Rocky.randomRange(0, 3);
            }
            Rocky.lastArcadeStyle = styleIndex;
            artIndex = Rocky.arcadeFighter;
            // playerFiles rows 7 to 10 use the same sheets as enemyFiles rows 0 to 3, so when the
            // player's arcade art matches the drawn opponent, the opponent switches to row 6, the
            // R_ set.
            if (styleIndex == artIndex - 7) styleIndex = 6;
            inTraining = false;
            inArcade = true;
        } else {
            // Worlds 1 and 3 fight art 0, worlds 5 and 7 art 1, worlds 9 and 11 art 2, all others
            // art 3.
            switch (Rocky.world) {
                case 1: case 3:
                    styleIndex = 0; break;
                case 5: case 7:
                    styleIndex = 1; break;
                case 9: case 11:
                    styleIndex = 2; break;
                default:
                    styleIndex = 3; break;
            }
            artIndex = styleIndex;
            // inTraining and inArcade still hold their defaults here, so only world 9 switches the
            // player to the A_ art, row 7.
            if (Rocky.world == 9 && !inTraining && !inArcade) artIndex = 7;
            inTraining = false;
            inArcade = false;
        }

        // Stays 0 for worlds the switch below does not list.
        Rocky.opponentStyle = 0;

        // Story and training map pairs of worlds to a stats row; training in worlds 0 and 1 uses
        // row 6.
        if (!inArcade) {
            switch (Rocky.world) {
                case 0: case 1:
                    Rocky.opponentStyle = inTraining ? (byte) 6 : (byte) 0;
                    break;
                case 2: case 3:
                    Rocky.opponentStyle = 1;
                    break;
                case 4: case 5:
                    Rocky.opponentStyle = 2;
                    break;
                case 6: case 7:
                    Rocky.opponentStyle = 3;
                    break;
                case 8: case 9: case 10: case 11:
                    Rocky.opponentStyle = 4;
                    break;
                case 12: case 13:
                    Rocky.opponentStyle = 5;
                    break;
            }
        } else {
            // Arcade maps the drawn art to a stats row: art 0 → 1, 1 → 2, 2 → 4, anything else →
            // 5.
            switch (styleIndex) {
                case 0: Rocky.opponentStyle = 1; break;
                case 1: Rocky.opponentStyle = 2; break;
                case 2: Rocky.opponentStyle = 4; break;
                default: Rocky.opponentStyle = 5; break;
            }
        }

        // Stays paused until resetFight. The timed task runs at 125 ms, the same as the slice cap
        // in scrollBy and the unit of every duration table.
        paused = true;
        GameCanvas.addTimedTask(this, 125);
    }

    // ═════════════════════════════════════════════════════════════
    //  full state reset
    // ═════════════════════════════════════════════════════════════

    public final void resetFight() {
        // Step 0 restarts the asset loader in scrollBy. outcome 3 stays unless a knockout, a
        // points decision or an arcade win changes it.
        Rocky.loadStep = 0;
        Rocky.outcome = 3;
        paused = false;
        sparksActive = false;
        sweatKind = -1;
        roundIntro = false;
        inputLocked = true;
        finalSwing = false;
        endingFight = false;
        // Starting at 3000 keeps drawBanner's result banner hidden until an ending resets the
        // timer to 0.
        endingTimer = 3000;
        endingKind = -1;
        popupId = -1;
        signCount = 0;
        showSign = false;
        bellRow = 0;
        bellFrame = 0;

        // Training and arcade use round 8: drawBanner shows no round label for them, and
        // rollKnockout adds 8 × 5 = 40 to the arcade knockout chance.
        if (!inTraining && !inArcade) {
            roundNumber = 0;
        } else {
            roundNumber = 8;
        }
        // Both power bars start half full.
        enemyBarTarget = 50;
        playerBarTarget = 50;
    }

    // ═════════════════════════════════════════════════════════════
    //  reset per round
    // ═════════════════════════════════════════════════════════════

    private void initRound() {
        // Two story bouts are scripted: world 5 round 2 and world 9 round 0 start with the
        // opponent's bar full and the player's empty, and every opponent punch costs a fixed share
        // of the player's maximum, e.g. 130/7 = 18 or 130/16 = 8.
        if (Rocky.world == 5 && roundNumber == 2) {
            enemyHealth = maxEnemyHealth;
            playerHealth = maxHealth;
            enemyLightDamage = maxHealth / 7;
            enemyMidDamage = maxHealth / 7;
            enemyHeavyDamage = maxHealth / 7;
            enemyBarTarget = 100;
            playerBarTarget = 0;
        } else if (Rocky.world == 9 && roundNumber == 0) {
            enemyLightDamage = maxHealth / 16;
            enemyMidDamage = maxHealth / 16;
            enemyHeavyDamage = maxHealth / 16;
            enemyBarTarget = 100;
            playerBarTarget = 0;
        }
        // The clock restarts at 3:00 and introTime at 0, which replays the intro sequence in
        // scrollBy.
        rageCount = 0;
        roundTimer = 180000;
        introTime = 0;
    }

    // ═════════════════════════════════════════════════════════════
    //  advance to next round / end on points
    // ═════════════════════════════════════════════════════════════

    private void nextRound() {
        // Rings the bell and heals both fighters by 60% of their maximum minus 10 per round
        // already fought: maximum 150 in round 2 regains 90 − 20 = 70, capped at the maximum.
        inputLocked = true;
        if (Rocky.audioOn) Rocky.playSound(1, false);
        bellRow = 1;
        int regained = maxHealth * 60 / 100 - roundNumber * 10;
        playerHealth += regained;
        if (playerHealth > maxHealth) playerHealth = maxHealth;
        knockdowns = 0;
        blockCount = 0;
        hitCount = 0;
        enemyHealth += maxEnemyHealth * 60 / 100 - roundNumber * 10;
        if (enemyHealth > maxEnemyHealth) enemyHealth = maxEnemyHealth;
        enemyKnockdowns = 0;
        roundNumber++;
        // After the fifth round the bout is decided on damage; the 10 s clock keeps roundTimer
        // above zero so nextRound does not run again before endFight.
        if (roundNumber >= 5) {
            endOnPoints();
            roundTimer = 10000;
            return;
        }
        // Pulled to ±43 because setMove turns idle into the stagger only at exactly ±44.
        if (balance >= 44) balance = 43;
        else if (balance <= -44) balance = -43;
        stunTimer = 0;
        stunned = false;
        enemyStunTimer = 0;
        enemyStunned = false;
        // Both fighters go idle; stunned was just cleared, so setMove does not redirect idle to
        // 29.
        setMove(24, true);
        setMove(24, false);
        roundTimer = 180000;
        initRound();
    }

    // ═════════════════════════════════════════════════════════════
    //  after the fight completes
    // ═════════════════════════════════════════════════════════════

    public final void endFight(boolean flag) {
        // Story bouts with outcome 0, 1 or 2 hand off to a StoryScreen that is given this screen.
        // Every other case releases the assets, stores the player's health for the next bout and
        // picks the next screen from mode and outcome.
        clearSparks();
        paused = true;
        boolean isArcade = inArcade;
        boolean isTraining = inTraining;
        if (Rocky.outcome != 1 && Rocky.outcome != 0 && Rocky.outcome != 2 || inTraining || inArcade) {
            if (inTraining) {
                // Training gains are kept in full unless the player was knocked down three times,
                // in which case only half of each gain is kept: trained speed 10 with savedSpeed
                // 14 becomes 10 + 4/2 = 12.
                if (knockdowns < 3) {
                    Rocky.trainedHealth = savedHealth;
                    Rocky.trainedStrength = savedStrength;
                    Rocky.trainedSpeed = savedSpeed;
                } else {
                    Rocky.trainedHealth += (savedHealth - Rocky.trainedHealth) / 2;
                    Rocky.trainedStrength += (savedStrength - Rocky.trainedStrength) / 2;
                    Rocky.trainedSpeed += (savedSpeed - Rocky.trainedSpeed) / 2;
                }
            }
            releaseAssets();
            Rocky.carriedHealth = playerHealth;
            hide();
            Rocky.engine = null;
            boolean unlocked = false;
            // An arcade run is saved only when the win count reaches or passes the stored
            // best.
            if (isArcade && Rocky.arcadeWins >= Rocky.bestWins) {
                Rocky.bestWins = (byte) Rocky.arcadeWins;
                Rocky.bestTime = Rocky.arcadeTime / 1000;
                Rocky.saveGame();
                Rocky.saveProfile();
            }
            // Outcomes other than 0, 1, 2 and 4: arcade goes to screen 18 or 10 depending on
            // whether a player name is set, training advances an even world to the next and may
            // unlock it, story returns to screen 6.
            if (Rocky.outcome != 1 && Rocky.outcome != 0
                    && Rocky.outcome != 2 && Rocky.outcome != 4) {
                GameScreen nextScreen;
                if (isArcade) {
                    nextScreen = Rocky.playerName != null
                            ? new GameScreen(18)
                            : new GameScreen(10);
                } else if (isTraining) {
                    switch (Rocky.world) {
                        case 0: case 2: case 4: case 6: case 8: case 10: case 12:
                            Rocky.world++;
                            if (Rocky.world > Rocky.level) {
                                unlocked = true;
                                Rocky.level = Rocky.world;
                            }
                            Rocky.saveGame();
                            Rocky.saveProfile();
                            break;
                    }
                    // Reaching level 4, 8, 12, 13 or 14 for the first time opens screen 26 instead
                    // of 6.
                    nextScreen = (unlocked
                            && (Rocky.level == 4 || Rocky.level == 8
                             || Rocky.level == 12 || Rocky.level == 13
                             || Rocky.level == 14))
                            ? new GameScreen(26)
                            : new GameScreen(6);
                } else {
                    nextScreen = new GameScreen(6);
                }
                Rocky.menu = nextScreen;
            } else {
                // An arcade win chains straight into a new bout; its initPlayer starts from
                // Rocky.carriedHealth, set above.
                if (isArcade) {
                    Rocky.gameCanvas.startProgress(20);
                    Rocky.engine = new FightScreen(2);
                    Rocky.engine.startStyle(Rocky.opponentStyle);
                    Rocky.engine.resetFight();
                    Rocky.engine.show();
                    return;
                }
                if (isTraining) {
                    switch (Rocky.world) {
                        case 0: case 2: case 4: case 6: case 8: case 10: case 12:
                            Rocky.world++;
                            break;
                    }
                } else {
                    Rocky.world++;
                }
                // Passing world 13 wraps the campaign: world and trained stats reset, level
                // becomes 14, and screen 20 follows with pendingScreen 4 unless the unlock screen
                // takes priority.
                int nextViewId = 6;
                if (Rocky.world >= 14) {
                    nextViewId = 20;
                    Rocky.world = 0;
                    Rocky.trainedHealth = 0;
                    Rocky.trainedStrength = 0;
                    Rocky.trainedSpeed = 0;
                    if (Rocky.level != 14) {
                        unlocked = true;
                        Rocky.level = 14;
                    }
                }
                if (Rocky.world > Rocky.level) {
                    unlocked = true;
                    Rocky.level = Rocky.world;
                }
                Rocky.saveGame();
                Rocky.saveProfile();
                if (unlocked
                        && (Rocky.level == 4 || Rocky.level == 8
                         || Rocky.level == 12 || Rocky.level == 13
                         || Rocky.level == 14)) {
                    Rocky.menu = new GameScreen(26);
                } else {
                    Rocky.menu = new GameScreen(nextViewId);
                    if (nextViewId == 20) GameScreen.pendingScreen = 4;
                }
            }
        } else {
            // Story bouts with outcome 0, 1 or 2 show the closing story for the current
            // storyIndex.
            Rocky.scene = new StoryScreen(21 + Rocky.storyIndex, this);
        }
    }

    /**
     * initOpponent must follow initPlayer, because planEnemyMoves reads the playerHealth that
     * initPlayer sets. Style 0 starts with both counter flags clear, any other style with both
     * set.
     */
    public final void startStyle(int style) {
        initPlayer();
        initOpponent(style);
        if (style < 1) {
            counterOpen = false;
            counterFlag = false;
        } else {
            counterOpen = true;
            counterFlag = true;
        }
    }

    // ═════════════════════════════════════════════════════════════
    //  player stats and sprite tables
    // ═════════════════════════════════════════════════════════════

    private void initPlayer() {
        // Damage comes from strength and health from the health stat: strength 40 gives light 3 +
        // 2 = 5, medium 4 + 2 = 6 and heavy 6 + 4 = 10, and health stat 30 gives 130.
        damageDealt = 0;
        hitCount = 0;
        hitPause = 0;
        // Arcade carries the previous bout's health and heals a random 10–25% of the maximum,
        // capped at the maximum.
        if (inArcade) {
            playerHealth = Rocky.carriedHealth;
            lightDamage = 3 + (Rocky.arcadeStrength / 20);
            heavyDamage = 6 + (Rocky.arcadeStrength / 10);
            midDamage = 4 + (Rocky.arcadeStrength / 20);
            maxHealth = 100 + Rocky.arcadeHealth;
            playerHealth += Rocky.randomRange(maxHealth * 10 / 100, maxHealth * 25 / 100);
            if (playerHealth > maxHealth) playerHealth = maxHealth;
            maxHitPause = (90 - Rocky.arcadeSpeed) * 8;
        } else {
            playerHealth = 100 + Rocky.trainedHealth;
            lightDamage = 3 + (Rocky.trainedStrength / 20);
            heavyDamage = 6 + (Rocky.trainedStrength / 10);
            midDamage = 4 + (Rocky.trainedStrength / 20);
            maxHealth = 100 + Rocky.trainedHealth;
            maxHitPause = (90 - Rocky.trainedSpeed) * 8;
        }
        if (maxHitPause < 0) maxHitPause = 0;

        // One row per part, written by applyFrame.
        playerFrame = new byte[30][5];
        if (!inArcade) {
            playerAnims = loadAnim("/rocky.anm", 30);
            // Slot 0 is the body: playerRects holds its source rects and playerBodyOffsets holds its
            // anchor and per-part attachment points. Slots 1–4 pair a rect table in playerRects
            // with a pivot table in playerPivots.
            playerRects[0] = rBodyRects;
            playerBodyOffsets = rBodyOffsets;
            playerRects[1] = rLegRects;
            playerPivots[1] = rLegOffsets;
            if (Rocky.world == 9 && !inTraining) {
                playerRects[2] = aHeadRects;
                System.out.println(new StringBuffer().append("HeadIF ").append(2).toString());
                playerPivots[2] = aHeadOffsets;
            } else {
                playerRects[2] = rHeadRects;
                System.out.println(new StringBuffer().append("HeadELSE ").append(2).toString());
                playerPivots[2] = rHeadOffsets;
            }
            playerRects[3] = rArmRects;
            System.out.println(new StringBuffer().append("ARMRects ").append(3).toString());
            playerPivots[3] = rArmOffsets;
        } else {
            switch (artIndex) {
                case 7:
                    playerAnims = loadAnim("/rocky.anm", 30);
                    playerRects[0] = rBodyRects;
                    playerBodyOffsets = rBodyOffsets;
                    playerRects[1] = rLegRects;
                    playerPivots[1] = rLegOffsets;
                    playerRects[2] = aHeadRects;
                    playerPivots[2] = aHeadOffsets;
                    playerRects[3] = rArmRects;
                    playerPivots[3] = rArmOffsets;
                    break;
                case 8:
                    playerAnims = loadAnim("/club.anm", 30);
                    playerRects[0] = cBodyRects;
                    playerBodyOffsets = cBodyOffsets;
                    playerRects[1] = cLegRects;
                    playerPivots[1] = cLegOffsets;
                    playerRects[2] = cHeadRects;
                    playerPivots[2] = cHeadOffsets;
                    playerRects[3] = cArmRects;
                    playerPivots[3] = cArmOffsets;
                    break;
                case 9:
                    playerAnims = loadAnim("/club.anm", 30);
                    playerRects[0] = cBodyRects;
                    playerBodyOffsets = cBodyOffsets;
                    playerRects[1] = cLegRects;
                    playerPivots[1] = cLegOffsets;
                    playerRects[2] = iHeadRects;
                    playerPivots[2] = iHeadOffsets;
                    playerRects[3] = cArmRects;
                    playerPivots[3] = cArmOffsets;
                    break;
                case 10:
                    playerAnims = loadAnim("/rocky.anm", 30);
                    playerRects[0] = rBodyRects;
                    playerBodyOffsets = rBodyOffsets;
                    playerRects[1] = rLegRects;
                    playerPivots[1] = rLegOffsets;
                    playerRects[2] = mdHeadRects;
                    playerPivots[2] = mdHeadOffsets;
                    playerRects[3] = rArmRects;
                    playerPivots[3] = rArmOffsets;
                    break;
                case 6:
                default:
                    playerAnims = loadAnim("/rocky.anm", 30);
                    playerRects[0] = rBodyRects;
                    playerBodyOffsets = rBodyOffsets;
                    playerRects[1] = rLegRects;
                    playerPivots[1] = rLegOffsets;
                    playerRects[2] = rHeadRects;
                    playerPivots[2] = rHeadOffsets;
                    playerRects[3] = rArmRects;
                    playerPivots[3] = rArmOffsets;
                    break;
            }
        }
        // Both fighters use the shared gear tables in slot 4.
        playerRects[4] = gearRects;
        playerPivots[4] = gearOffsets;

        for (int i = 0; i < 3; i++) cooldowns[i] = 0;
        // Starts idle, with the idle timer from attackDurations.
        setMove(24, true);
        animIndex = 0;
        animFrame = 0;
        stunTimer = 0;
        // animatePlayer replaces this offset with the idle bob's on its first run.
        offsetX = 90;
    }

    // ═════════════════════════════════════════════════════════════
    //  opponent stats and sprite tables
    // ═════════════════════════════════════════════════════════════

    private void initOpponent(int style) {
        // style is the stats row (styleId) for bodySizes, styleStats and the duration tables; the
        // art comes from styleIndex set in the constructor.
        styleId = style;
        int power = bodySizes[style][2];
        int stamina = bodySizes[style][1];
        // Training from world 2 on removes a quarter of the opponent's power and stamina: power 90
        // becomes 90 − 22 = 68.
        if (inTraining && Rocky.world >= 2) {
            power -= power / 4;
            stamina -= stamina / 4;
        }
        enemyDamageDealt = 0;
        enemyHealth = 100 + stamina;
        maxEnemyHealth = 100 + stamina;
        enemyLightDamage = 3 + power / 20;
        enemyHeavyDamage = 6 + power / 10;
        enemyMidDamage = 4 + power / 20;
        enemyFrame = new byte[30][5];
        // Animation file and part tables follow the opponent's art, with the head table choosing
        // between the A_, C_, I_, MD_ and R_ heads.
        switch (styleIndex) {
            case 0:
            case 5:
                enemyAnims = loadAnim("/rocky.anm", 30);
                enemyRects[0] = rBodyRects;
                enemyBodyOffsets = rBodyOffsets;
                enemyRects[1] = rLegRects;
                enemyPivots[1] = rLegOffsets;
                enemyRects[2] = aHeadRects;
                enemyPivots[2] = aHeadOffsets;
                enemyRects[3] = rArmRects;
                enemyPivots[3] = rArmOffsets;
                break;
            case 1:
                enemyAnims = loadAnim("/club.anm", 30);
                enemyRects[0] = cBodyRects;
                enemyBodyOffsets = cBodyOffsets;
                enemyRects[1] = cLegRects;
                enemyPivots[1] = cLegOffsets;
                enemyRects[2] = cHeadRects;
                enemyPivots[2] = cHeadOffsets;
                enemyRects[3] = cArmRects;
                enemyPivots[3] = cArmOffsets;
                break;
            case 2:
                enemyAnims = loadAnim("/club.anm", 30);
                enemyRects[0] = cBodyRects;
                enemyBodyOffsets = cBodyOffsets;
                enemyRects[1] = cLegRects;
                enemyPivots[1] = cLegOffsets;
                enemyRects[2] = iHeadRects;
                enemyPivots[2] = iHeadOffsets;
                enemyRects[3] = cArmRects;
                enemyPivots[3] = cArmOffsets;
                break;
            case 3:
                enemyAnims = loadAnim("/rocky.anm", 30);
                enemyRects[0] = rBodyRects;
                enemyBodyOffsets = rBodyOffsets;
                enemyRects[1] = rLegRects;
                enemyPivots[1] = rLegOffsets;
                enemyRects[2] = mdHeadRects;
                enemyPivots[2] = mdHeadOffsets;
                enemyRects[3] = rArmRects;
                enemyPivots[3] = rArmOffsets;
                break;
            case 4:
            default:
                enemyAnims = loadAnim("/rocky.anm", 30);
                enemyRects[0] = rBodyRects;
                enemyBodyOffsets = rBodyOffsets;
                enemyRects[1] = rLegRects;
                enemyPivots[1] = rLegOffsets;
                enemyRects[2] = rHeadRects;
                enemyPivots[2] = rHeadOffsets;
                enemyRects[3] = rArmRects;
                enemyPivots[3] = rArmOffsets;
                break;
        }
        enemyRects[4] = gearRects;
        enemyPivots[4] = gearOffsets;
        // Idle range for setMove, in 125 ms units.
        minIdleTime = styleStats[style][17];
        maxIdleTime = styleStats[style][18];
        setMove(24, false);
        enemyAnimIndex = 0;
        enemyAnimFrame = 0;
        enemyStunTimer = 0;
        // Plans the first sequence so the first idle expiry has punches to play.
        planEnemyMoves();
        enemyOffsetX = -90;
    }

    /**
     * Drops image slots and animation rows so the memory can be reclaimed before System.gc.
     */
    private void freeAnimations() {
        for (int i = 0; i < 5; i++) {
            playerImages[i] = null;
            if (inArcade && (styleIndex == 1 || styleIndex == 2)
                    && (artIndex == 8 || artIndex == 9) && i == 0) {
            }
            enemyImages[i] = null;
        }
        if (enemyFrame != null) {
            for (int i = 0; i < 30; i++) enemyFrame[i] = null;
        }
        enemyFrame = null;
        if (enemyAnims != null) {
            for (int i = 0; i < 30; i++) enemyAnims[i] = null;
        }
        enemyAnims = null;
        if (playerFrame != null) {
            for (int i = 0; i < 30; i++) playerFrame[i] = null;
        }
        playerFrame = null;
        if (playerAnims != null) {
            for (int i = 0; i < 30; i++) playerAnims[i] = null;
        }
        playerAnims = null;
        System.gc();
    }

    // ═════════════════════════════════════════════════════════════
    //  progressive asset loader, one step per tick
    // ═════════════════════════════════════════════════════════════

    private void loadNextAsset() {
        // Rocky.loadStep is the loader's step. scrollBy() increments it after each call, so one asset
        // is loaded per tick. Step 20 stalls without advancing, and any other value finishes
        // loading.
        switch (Rocky.loadStep) {
            // Player arm sheet. Each case loads one sheet only if its slot is empty, recolouring
            // it with the .act palette named in the file row or using loadImage when that name is
            // empty, then ticks the progress display. Story world 5 gives the arms its own
            // palette.
            case 0:
                if (playerImages[3] == null) {
                    if (Rocky.world == 5 && !inTraining && !inArcade) {
                        playerImages[3] = Rocky.loadPaletteImage(
                            playerFiles[artIndex][2], "r_arm2.act");
                    } else if (0 != playerFiles[artIndex][3].compareTo("")) {
                        playerImages[3] = Rocky.loadPaletteImage(
                            playerFiles[artIndex][2],
                            playerFiles[artIndex][3]);
                    } else {
                        playerImages[3] = Rocky.loadImage(
                            playerFiles[artIndex][2]);
                    }
                }
                Rocky.gameCanvas.tick();
                break;

            // Opponent arm sheet from its enemyFiles row.
            case 1:
                if (enemyImages[3] == null) {
                    if (0 != enemyFiles[styleIndex][3].compareTo("")) {
                        enemyImages[3] = Rocky.loadPaletteImage(
                            enemyFiles[styleIndex][2],
                            enemyFiles[styleIndex][3]);
                    } else {
                        enemyImages[3] = Rocky.loadImage(
                            enemyFiles[styleIndex][2]);
                    }
                }
                Rocky.gameCanvas.tick();
                break;

            // Player body sheet.
            case 2:
                if (playerImages[0] == null) {
                    if (0 != playerFiles[artIndex][1].compareTo("")) {
                        playerImages[0] = Rocky.loadPaletteImage(
                            playerFiles[artIndex][0],
                            playerFiles[artIndex][1]);
                    } else {
                        playerImages[0] = Rocky.loadImage(
                            playerFiles[artIndex][0]);
                    }
                }
                Rocky.gameCanvas.tick();
                break;

            // Opponent body sheet.
            case 3:
                if (enemyImages[0] == null) {
                    if (0 != enemyFiles[styleIndex][1].compareTo("")) {
                        if (inArcade && (styleIndex == 1 || styleIndex == 2)
                                && (artIndex == 8 || artIndex == 9)) {
                            enemyImages[0] = Rocky.loadPaletteImage(
                                enemyFiles[styleIndex][0],
                                enemyFiles[styleIndex][1]);
                        } else {
                            enemyImages[0] = Rocky.loadPaletteImage(
                                enemyFiles[styleIndex][0],
                                enemyFiles[styleIndex][1]);
                        }
                    } else {
                        enemyImages[0] = Rocky.loadImage(
                            enemyFiles[styleIndex][0]);
                    }
                }
                Rocky.gameCanvas.tick();
                break;

            // Story worlds 1 and 5 give the player's legs their own palettes.
            case 4:
                if (playerImages[1] == null) {
                    if (Rocky.world == 1 && !inTraining && !inArcade) {
                        playerImages[1] = Rocky.loadPaletteImage(
                            playerFiles[artIndex][4], "r_tleg.act");
                    } else if (Rocky.world == 5 && !inTraining && !inArcade) {
                        playerImages[1] = Rocky.loadPaletteImage(
                            playerFiles[artIndex][4], "r_leg2.act");
                    } else if (0 != playerFiles[artIndex][5].compareTo("")) {
                        playerImages[1] = Rocky.loadPaletteImage(
                            playerFiles[artIndex][4],
                            playerFiles[artIndex][5]);
                    } else {
                        playerImages[1] = Rocky.loadImage(
                            playerFiles[artIndex][4]);
                    }
                }
                Rocky.gameCanvas.tick();
                break;

            // Story worlds 3 and 5 recolour the opponent's legs.
            case 5:
                if (enemyImages[1] == null) {
                    if (Rocky.world == 3 && !inTraining && !inArcade) {
                        enemyImages[1] = Rocky.loadPaletteImage(
                            enemyFiles[styleIndex][4], "a_tleg.act");
                    } else if (Rocky.world == 5 && !inTraining && !inArcade) {
                        enemyImages[1] = Rocky.loadPaletteImage(
                            enemyFiles[styleIndex][4], "c_bleg2.act");
                    } else if (0 != enemyFiles[styleIndex][5].compareTo("")) {
                        enemyImages[1] = Rocky.loadPaletteImage(
                            enemyFiles[styleIndex][4],
                            enemyFiles[styleIndex][5]);
                    } else {
                        enemyImages[1] = Rocky.loadImage(
                            enemyFiles[styleIndex][4]);
                    }
                }
                Rocky.gameCanvas.tick();
                break;

            // Player head; every playerFiles row names no head palette, so this loads the plain
            // image.
            case 6:
                if (playerImages[2] == null) {
                    if (0 != playerFiles[artIndex][7].compareTo("")) {
                        playerImages[2] = Rocky.loadPaletteImage(
                            playerFiles[artIndex][6],
                            playerFiles[artIndex][7]);
                    } else {
                        playerImages[2] = Rocky.loadImage(
                            playerFiles[artIndex][6]);
                    }
                }
                Rocky.gameCanvas.tick();
                break;

            case 7:
                if (enemyImages[2] == null) {
                    if (0 != enemyFiles[styleIndex][7].compareTo("")) {
                        enemyImages[2] = Rocky.loadPaletteImage(
                            enemyFiles[styleIndex][6],
                            enemyFiles[styleIndex][7]);
                    } else {
                        enemyImages[2] = Rocky.loadImage(
                            enemyFiles[styleIndex][6]);
                    }
                }
                Rocky.gameCanvas.tick();
                break;

            // Gear only for rows naming a gear sheet; otherwise slot 4 stays null and the draw
            // loops skip that part.
            case 8:
                if (playerImages[4] == null && 0 != playerFiles[artIndex][8].compareTo("")) {
                    if (0 != playerFiles[artIndex][9].compareTo("")) {
                        playerImages[4] = Rocky.loadPaletteImage(
                            playerFiles[artIndex][8],
                            playerFiles[artIndex][9]);
                    } else {
                        playerImages[4] = Rocky.loadImage(
                            playerFiles[artIndex][8]);
                    }
                }
                Rocky.gameCanvas.tick();
                break;

            case 9:
                if (enemyImages[4] == null && 0 != enemyFiles[styleIndex][8].compareTo("")) {
                    if (0 != enemyFiles[styleIndex][9].compareTo("")) {
                        enemyImages[4] = Rocky.loadPaletteImage(
                            enemyFiles[styleIndex][8],
                            enemyFiles[styleIndex][9]);
                    } else {
                        enemyImages[4] = Rocky.loadImage(
                            enemyFiles[styleIndex][8]);
                    }
                }
                Rocky.gameCanvas.tick();
                break;

            // Training uses gym.png as stored; other modes recolour ring.png with fightScripts
            // entry 0 for arcade and styleIndex 3, or entry world/2 otherwise. flags.png is loaded
            // with it.
            case 10:
                if (ringImage == null) {
                    ringImage = inTraining ? Rocky.loadImage("gym.png")
                            : Rocky.loadPaletteImage("ring.png",
                                styleIndex == 3 ? fightScripts[0]
                                : inArcade ? fightScripts[0]
                                : fightScripts[Rocky.world / 2]);
                    flagsImage = Rocky.loadImage("flags.png");
                }
                Rocky.gameCanvas.tick();
                break;

            // Prompt font and the per-language Text sheet; the lamp sheet is needed only for the
            // training knockdown lamps.
            case 11:
                promptFont = Widget.getFont(16777215, false);
                if (textImage == null) {
                    textImage = Rocky.loadImage(
                        new StringBuffer().append("Text")
                            .append(UiLayout.getInstance().getLanguage())
                            .append(".png").toString());
                }
                if (lampImage == null && inTraining) {
                    lampImage = Rocky.loadImage("sparlgt.png");
                }
                Rocky.gameCanvas.tick();
                break;

            case 12:
                if (bellImage == null) {
                    bellImage = Rocky.loadImage("bell.png");
                }
                Rocky.gameCanvas.tick();
                break;

            case 13:
                if (lifeBarImage == null) {
                    lifeBarImage = Rocky.loadImage("lifebars.png");
                    subBarImage = Rocky.loadImage("subbars.png");
                }
                Rocky.gameCanvas.tick();
                break;

            // Steps 14, 16 and 19 load nothing and only tick.
            case 14:
                Rocky.gameCanvas.tick();
                break;

            case 15:
                if (clockImage == null) {
                    clockImage = Rocky.loadImage("CLOCK_FT.png");
                    nameImage = Rocky.loadImage(
                        new StringBuffer().append("NAME_FT")
                            .append(UiLayout.getInstance().getLanguage())
                            .append(".png").toString());
                }
                Rocky.gameCanvas.tick();
                break;

            case 16:
                Rocky.gameCanvas.tick();
                break;

            case 17:
                if (flashImage == null) {
                    flashImage = Rocky.loadImage("cflash.png");
                }
                Rocky.gameCanvas.tick();
                break;

            case 18:
                if (sweatImage == null) {
                    sweatImage = Rocky.loadImage("SWEAT.png");
                }
                Rocky.gameCanvas.tick();
                break;

            case 19:
                Rocky.gameCanvas.tick();
                break;

            // Step 20 returns without loading or ticking; scrollBy still increments the step
            // afterwards, so the next tick reaches the default branch.
            case 20:
                return;

            // Any step past 20 ends loading. Training then shows story world, story mode shows
            // story 14 + world/2, and arcade starts at once with paused cleared.
            default:
                // loading done: start the round and show the intro story if any
                Rocky.gameCanvas.progress = 0;
                // -1 marks loading as done, so scrollBy() stops calling the loader.
                Rocky.loadStep = -1;
                initRound();
                paused = true;
                if (!inTraining) {
                    if (inArcade) {
                        paused = false;
                    } else {
                        Rocky.storyIndex = (byte) (Rocky.world / 2);
                        Rocky.scene = new StoryScreen(
                            14 + Rocky.storyIndex, this);
                    }
                } else {
                    Rocky.storyIndex = Rocky.world;
                    Rocky.scene = new StoryScreen(
                        0 + Rocky.storyIndex, this);
                }
                break;
        }
    }

    // ═════════════════════════════════════════════════════════════
    //  release all assets
    // ═════════════════════════════════════════════════════════════

    public final void releaseAssets() {
        // Drops every sheet this screen holds, then the animation data.
        clockImage = null;
        nameImage = null;
        lifeBarImage = null;
        subBarImage = null;
        sweatImage = null;
        bellImage = null;
        flashImage = null;
        ringImage = null;
        flagsImage = null;
        textImage = null;
        lampImage = null;
        freeAnimations();
    }

    // ═════════════════════════════════════════════════════════════
    //  ring background (23×23 tiles)
    // ═════════════════════════════════════════════════════════════

    private void drawRing(Graphics g) {
        // Clears to black, then draws the 27×8 backdrop, the flags and the crowd sparks, each
        // piece through its own clip so drawImage shows only that part of the sheet.
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);

        // The backdrop is 27 × 23 = 621 px wide and centred, so on a 176 px screen left is −222;
        // top centres a 230 px band.
        int left = (UiLayout.screenWidth - 621) / 2;
        int top = (UiLayout.screenHeight - 230) / 2;

        if (ringImage == null) return;

        // balance scrolls the backdrop by balance × 420/100 px: balance 10 on that screen puts
        // ringX at −222 − 42 = −264.
        int ringX = left - balance * 3 * 140 / 100;

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 27; j++) {
                byte b;
                if (inTraining) {
                    b = gymTiles[i][j];
                } else {
                    if (styleIndex == 3) {}
                    b = ringTiles[i][j];
                }
                int x = ringX + 23 * j;
                int y = top + 23 * i;
                // Cell coordinates in the sheet: the gym sheet holds 15 cells per row, the ring
                // sheet 16.
                int n = b % (inTraining ? 15 : 16) * 23;
                int m = b / (inTraining ? 15 : 16) * 23;
                g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                g.clipRect(x, y, 23, 23);
                g.drawImage(ringImage, x - n, y - m, 0);
            }
        }

        // Two flags, each a third of flags.png's height, are placed at ringX + 180 and ringX + 350
        // so they scroll with the ring; styleIndex 2 takes the second third.
        if (!inTraining) {
            int nn = 0;
            int x = ringX;
            int k = (UiLayout.screenHeight - 184) / 2 + 10;
            int w = flagsImage.getWidth();
            int h = flagsImage.getHeight() / 3;
            if (styleIndex == 2) { System.out.println("fight art 2"); nn = h; }
            if (styleIndex == 3) nn = 0;
            x += 180;
            g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
            g.clipRect(x, k, w, h);
            g.drawImage(flagsImage, x - 0, k - nn, 0);
            int x2 = ringX + 270 + 80;
            g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
            g.clipRect(x2, k, w, h);
            g.drawImage(flagsImage, x2 - 0, k - nn, 0);
        }

        // camera flash sparks in the crowd
        if (sparksActive && !inTraining) {
            for (int j = 0; j < sparkCount; j++) {
                if (sparkFrames[j] >= 0) {
                    // Waiting sparks (negative frame) are skipped; others draw flash frame
                    // sparkIndex[0][frame] centred on the spark, 50 px below its stored y.
                    int i = sparkIndex[0][sparkFrames[j]];
                    int sx = sparkXs[j] - flashOffsets[i][0];
                    int sy = 50 + sparkYs[j] - flashOffsets[i][1];
                    int srcX = flashRects[i][0];
                    int srcY = flashRects[i][1];
                    int w = flashRects[i][2];
                    int hh = flashRects[i][3];
                    g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                    g.clipRect(sx, sy, w, hh);
                    g.drawImage(flashImage, sx - srcX, sy - srcY, 0);
                }
            }
        }
    }

    // ═════════════════════════════════════════════════════════════
    //  sweat splash at the head of the hit fighter
    // ═════════════════════════════════════════════════════════════

    private void drawSweat(Graphics g) {
        if (sweatImage == null) return;

        // sweatFrame indexes sweatFrames. scrollBy() clears sweatKind as soon as the next entry is
        // -1, so an index reached here always points at a valid sprite.
        int i = sweatFrames[sweatKind][sweatFrame];
        // The splash is placed at the head attachment of the fighter's current body frame, shifted
        // by half the head rect and by the splash width, then centred with sweatOffsets. It reads
        // enemyFrame or playerFrame as filled by drawEnemy or drawPlayer, so paint must call those
        // first.
        int srcX = sweatRects[i][0];
        int srcY = sweatRects[i][1];
        int w = sweatRects[i][2];
        int h = sweatRects[i][3];

        int x, y;
        short dy;
        // For the player the attachment x is subtracted from the right-side base, mirroring
        // drawPlayer.
        if (!sweatMirrored) {
            byte b0 = enemyFrame[0][0];
            byte b2 = enemyFrame[2][0];
            x = 52 + enemyBodyOffsets[b0][4] - enemyRects[2][b2][2] / 2 + enemyOffsetX + w;
            y = UiLayout.screenHeight / 2 + 46 + 10 + enemyBodyOffsets[b0][5] - enemyRects[2][b2][3] / 2;
            dy = enemyOffsetY;
        } else {
            byte b0 = playerFrame[0][0];
            byte b2 = playerFrame[2][0];
            x = UiLayout.screenWidth - 52 - playerBodyOffsets[b0][4] - playerRects[2][b2][2] / 2 + offsetX + w;
            y = UiLayout.screenHeight / 2 + 46 + 10 + playerBodyOffsets[b0][5] - playerRects[2][b2][3] / 2;
            dy = offsetY;
        }
        y += dy;
        x -= sweatOffsets[i][0];
        y -= sweatOffsets[i][1];
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        g.clipRect(x, y, w, h);
        g.drawImage(sweatImage, x - srcX, y - srcY, 0);
    }

    // ═════════════════════════════════════════════════════════════
    //  enemy sprite, left side
    // ═════════════════════════════════════════════════════════════

    private void drawEnemy(Graphics g) {
        // Draws the opponent on the left, unflipped; applyFrame first refreshes enemyFrame for the
        // current frame.
        int layers = layerCount(enemyAnims, enemyAnimIndex);
        int parts = partCount(enemyAnims, enemyAnimIndex);

        applyFrame(enemyAnims, enemyAnimIndex, enemyAnimFrame, enemyFrame);

        // Feet line: 52 px from the left edge plus the style nudge and margin, and 56 px below the
        // vertical centre.
        int baseX = 52 + hitXOffsets[styleIndex] + UiLayout.marginY;
        int baseY = UiLayout.screenHeight / 2 + 46 + 10;

        // Parts are drawn one layer at a time, so the per-frame layer byte sets the drawing order.
        // The loop bounds come from the header via layerCount and partCount.
        for (int layer = 0; layer <= layers; layer++) {
            for (int part = 0; part < parts; part++) {
                byte bOrder = enemyFrame[part][1];
                if (bOrder != layer) continue;

                // Row 0 is the body, so its frame number picks the attachment points every other
                // part uses.
                byte partIdx = enemyFrame[0][0];
                byte frameIdx = enemyFrame[part][0];
                // Parts with no loaded sheet, such as gear on rows that name none, and frames
                // marked −1 are skipped.
                if (enemyImages[part] == null || frameIdx == -1) continue;

                byte dx = enemyFrame[part][2];
                byte dy = enemyFrame[part][3];

                int srcX = enemyRects[part][frameIdx][0];
                int srcY = enemyRects[part][frameIdx][1];
                int w = enemyRects[part][frameIdx][2];
                int h = enemyRects[part][frameIdx][3];

                int rx, ry;
                // The body is placed by its own anchor and ignores dy; other parts put their pivot
                // on the body's attachment point and then add dx and dy.
                if (part == 0) {
                    rx = baseX - enemyBodyOffsets[frameIdx][0]
                       + enemyOffsetX + dx;
                    ry = baseY - enemyBodyOffsets[frameIdx][1];
                } else {
                    rx = baseX + enemyBodyOffsets[partIdx][part * 2 + 0]
                       - enemyPivots[part][frameIdx][0] + dx + enemyOffsetX;
                    ry = baseY + enemyBodyOffsets[partIdx][part * 2 + 1]
                       - enemyPivots[part][frameIdx][1] + dy;
                }
                // Whole-sprite vertical offset from the bob or the move's moveData row.
                ry += enemyOffsetY;
                g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                g.clipRect(rx, ry, w, h);
                g.drawImage(enemyImages[part], rx - srcX, ry - srcY, 0);
            }
        }
    }

    // ═════════════════════════════════════════════════════════════
    //  player sprite, right side, mirrored
    // ═════════════════════════════════════════════════════════════

    private void drawPlayer(Graphics g) {
        // Mirror of drawEnemy for the player on the right: every part is drawn flipped through
        // DirectGraphics, so horizontal anchors and attachment points are subtracted. A 36 px
        // frame at x 3 in a 400 px sheet is read from x 400 − 36 − 3 = 361 of the flipped image.
        int layers = layerCount(playerAnims, animIndex);
        int parts = partCount(playerAnims, animIndex);

        applyFrame(playerAnims, animIndex, animFrame, playerFrame);

        // Right-side feet line, 52 px in from the right edge, minus the art nudge and margin.
        int baseX = UiLayout.screenWidth - 52 - attackXOffsets[artIndex] - UiLayout.marginY;
        int baseY = UiLayout.screenHeight / 2 + 46 + 10;

        for (int layer = 0; layer <= layers; layer++) {
            for (int part = 0; part < parts; part++) {
                byte bOrder = playerFrame[part][1];
                if (bOrder != layer) continue;

                byte partIdx = playerFrame[0][0];
                byte frameIdx = playerFrame[part][0];
                if (playerImages[part] == null || frameIdx == -1) continue;

                byte dx = playerFrame[part][2];
                byte dy = playerFrame[part][3];

                // source x is taken from the flipped sheet
                int srcX = playerImages[part].getWidth() - playerRects[part][frameIdx][2]
                                - playerRects[part][frameIdx][0];
                int srcY = playerRects[part][frameIdx][1];
                int w = playerRects[part][frameIdx][2];
                int h = playerRects[part][frameIdx][3];

                int rx, ry;
                // A flipped body frame of width w with anchor x a starts at baseX − (w − a), so
                // the anchor still lands on baseX: w 36, a 25 puts the rect 11 px left of baseX.
                if (part == 0) {
                    rx = baseX - (w - playerBodyOffsets[frameIdx][0])
                       + offsetX + dx;
                    ry = baseY - playerBodyOffsets[frameIdx][1];
                } else {
                    rx = baseX - playerBodyOffsets[partIdx][part * 2 + 0]
                               - (w - playerPivots[part][frameIdx][0]) + dx + offsetX;
                    ry = baseY + playerBodyOffsets[partIdx][part * 2 + 1]
                              - playerPivots[part][frameIdx][1] + dy;
                }
                ry += offsetY;
                g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                g.clipRect(rx, ry, w, h);
                DirectGraphics dg2 = DirectUtils.getDirectGraphics(g);
                // The player faces left.
                dg2.drawImage(playerImages[part], rx - srcX, ry - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
    }

    // ═════════════════════════════════════════════════════════════
    //  names, power bars, life bars, knockdown lamps and bell
    // ═════════════════════════════════════════════════════════════

    private void drawHud(Graphics g) {
        // Opponent name row is styleIndex + 1, with style 5 wrapped to row 1 and style 6 to row 0.
        int i = styleIndex + 1;
        if (i == 6) i = 1;
        else if (i > 6) i = 0;

        int srcX = layoutTable[i][0];
        int srcY = layoutTable[i][1];
        int w = layoutTable[i][2];
        int h = layoutTable[i][3];
        // Names wider than 50 px are pulled left by a third of their width, and language 3 moves
        // them 10 px further.
        int k = 4 + (UiLayout.screenWidth - 120) / 2 - (w > 50 ? w / 3 : 0);
        if (UiLayout.getInstance().getLanguage() == 3) {
            k = 4 + (UiLayout.screenWidth - 120) / 2 - (w > 50 ? w / 3 : 0) - 10;
        }

        if (nameImage == null) return;
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        g.clipRect(k, 5, w, h);
        g.drawImage(nameImage, k - srcX, 5 - srcY, 0);

        // Player name row artIndex − 6, with anything outside 0 to 4 using row 0.
        int p = artIndex - 6;
        if (p < 0 || p >= 5) p = 0;
        int pSrcX = layoutTable[p][0];
        int pSrcY = layoutTable[p][1];
        int pw = layoutTable[p][2];
        int ph = layoutTable[p][3];
        int pk = UiLayout.screenWidth - pw - 4 - (UiLayout.screenWidth - 120) / 2;
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        g.clipRect(pk, 5, pw, ph);
        g.drawImage(nameImage, pk - pSrcX, 5 - pSrcY, 0);

        if (subBarImage == null) return;

        // enemy power bar; a full bar blinks through the first rows
        int w2 = subBarImage.getWidth();
        // subbars.png holds four strips: strip 3 is drawn first as the empty bar, strip 2 is the
        // normal fill, and a full bar cycles strips 0 to 2 with blinkPhase.
        int h2 = subBarImage.getHeight() / 4;
        int y2 = h2 * 3;
        int bx = UiLayout.screenWidth / 2 - 5 - w2 - UiLayout.paddingLeft;
        int by = UiLayout.centerX;
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        g.clipRect(bx, by, w2, h2);
        g.drawImage(subBarImage, bx - 0, by - y2, 0);

        // The opponent's bar grows leftward from the centre: the clip keeps the fill width and the
        // image is shifted left by the empty width, so the right-hand columns of the strip show.
        // With w2 40 and target 75, fill is 30 and empty 10.
        int empty = w2 - w2 * enemyBarTarget / 100;
        int fillY = h2 * (enemyBarTarget >= 100 ? blinkPhase : 2);
        int fill = w2 * enemyBarTarget / 100;
        int fx = UiLayout.screenWidth / 2 - 5 - fill - UiLayout.paddingLeft;
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        g.clipRect(fx, by, fill, h2);
        g.drawImage(subBarImage, fx - empty, by - fillY, 0);

        // player power bar
        int w3 = subBarImage.getWidth();
        // The player's bar is the flipped strip growing rightward from the centre.
        int h3 = subBarImage.getHeight() / 4;
        int y3 = h3 * 3;
        int px = UiLayout.screenWidth / 2 + 5 + UiLayout.paddingLeft;
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        g.clipRect(px, by, w3, h3);
        DirectGraphics dg2;
        (dg2 = DirectUtils.getDirectGraphics(g)).drawImage(
            subBarImage, px - 0, by - y3, 0, DirectGraphics.FLIP_HORIZONTAL);

        int pFill = w3 * playerBarTarget / 100;
        int pFillY = h3 * (playerBarTarget >= 100 ? blinkPhase : 2);
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        g.clipRect(px, by, pFill, h3);
        dg2.drawImage(subBarImage, px - 0, by - pFillY, 0, DirectGraphics.FLIP_HORIZONTAL);

        if (lifeBarImage == null) return;

        // enemy life bar, blinking when low
        int lx = UiLayout.screenWidth / 2 - 5 - lifeBarImage.getWidth();
        // Life bar size comes from UiLayout: headerHeight wide and rowHeight/2 high per strip, the
        // lower strip being the empty bar.
        int lSrcY = UiLayout.rowHeight / 2;
        int lw = UiLayout.headerHeight;
        int lh = UiLayout.rowHeight / 2;
        int ly = UiLayout.fontHeight;
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        g.clipRect(lx, ly, lw, lh);
        g.drawImage(lifeBarImage, lx - 0, ly - lSrcY, 0);

        // At or under 20% of maximum the fill draws only on alternate paints, since lifeFlash
        // flips every paint: a 150 maximum blinks from 30 down.
        if (enemyHealth > maxEnemyHealth * 20 / 100 || lifeFlash) {
            // The fill is anchored at the centre side: health 90 of 150 on a 50 px bar fills 30 px
            // starting 20 px in.
            int lEmpty = lw - lw * enemyHealth / maxEnemyHealth;
            int lFill = lw * enemyHealth / maxEnemyHealth;
            int lfx = lEmpty + lx;
            g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
            g.clipRect(lfx, ly, lFill, UiLayout.rowHeight / 2);
            g.drawImage(lifeBarImage, lfx - lEmpty, ly - 0, 0);
        }
        lifeFlash = !lifeFlash;

        // player life bar
        int rx = UiLayout.screenWidth / 2 + 5;
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        g.clipRect(rx, ly, lw, lh);
        dg2.drawImage(lifeBarImage, rx - 0, ly - lSrcY, 0, DirectGraphics.FLIP_HORIZONTAL);

        if (playerHealth > maxHealth * 20 / 100 || subFlash) {
            int rFill = lw * playerHealth / maxHealth;
            g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
            g.clipRect(rx, ly, rFill, UiLayout.rowHeight / 2);
            dg2.drawImage(lifeBarImage, rx - 0, ly - 0, 0, DirectGraphics.FLIP_HORIZONTAL);
        }
        subFlash = !subFlash;

        // Training shows three lamps per side: left of centre for knockdowns, right for
        // enemyKnockdowns; a lamp shows the right half of sparlgt.png once the count passes its
        // index.
        if (inTraining) {
            if (lampImage == null) return;
            int lampW = lampImage.getWidth() / 2;
            int lampH = lampImage.getHeight();
            int lampY = UiLayout.bodyTop;
            for (int n = 0; n < 3; n++) {
                int src = knockdowns > n ? lampW : 0;
                int x = UiLayout.screenWidth / 2 - 14 - lampW * n - UiLayout.paddingTop;
                g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                g.clipRect(x, lampY, lampW, lampH);
                g.drawImage(lampImage, x - src, lampY - 0, 0);
                int src2 = enemyKnockdowns > n ? lampW : 0;
                int x2 = UiLayout.screenWidth / 2 + 14 + lampW * n - lampW + UiLayout.paddingTop;
                g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                g.clipRect(x2, lampY, lampW, lampH);
                g.drawImage(lampImage, x2 - src2, lampY - 0, 0);
            }
        }

        // A bell index past the row, or −1, resets to the still frame of row 0 instead of failing.
        try {
            int bell;
            try {
                bell = bellFrames[bellRow][bellFrame];
            } catch (Exception e) {
                bellFrame = 0;
                bellRow = 0;
                bell = bellFrames[bellRow][bellFrame];
            }
            if (bell == -1) {
                bellRow = 0;
                bellFrame = 0;
                bell = bellFrames[bellRow][bellFrame];
            }
            int bSrcX = bellRects[bell][0];
            int bSrcY = bellRects[bell][1];
            int bw = bellRects[bell][2];
            int bh = bellRects[bell][3];
            int bellX = (UiLayout.screenWidth >> 1) - (bw >> 1);
            if (bellImage == null) return;
            g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
            g.clipRect(bellX, 12, bw, bh);
            g.drawImage(bellImage, bellX - bSrcX, 12 - bSrcY, 0);
        } catch (Exception e) {}
    }

    // ═════════════════════════════════════════════════════════════
    //  round banner, result banner and knockdown count
    // ═════════════════════════════════════════════════════════════

    private void drawBanner(Graphics g) {
        // Draws one centred banner a quarter of the way down: the intro banner while roundIntro is
        // set, the result while endingTimer is under 3000, otherwise the count while a fighter is
        // in move 35.
        if (textImage == null) return;

        int srcX, srcY, w, h, idx;

        if (roundIntro) {
            // From 1000 ms, when roundIntro is set, until 2000 ms of a story intro, the label
            // (bannerRects 16) and the round digit (bannerRects roundNumber) sit side by side 4 px
            // apart; after that bannerRects 14 is shown.
            if (introTime <= 2000 && !inTraining && !inArcade) {
                idx = bannerRects[16][0];
                int lSrcX = textRects[idx][0];
                int lSrcY = textRects[idx][1];
                int lw = textRects[idx][2];
                int lh = textRects[idx][3];
                idx = bannerRects[roundNumber][0];
                int dSrcX = textRects[idx][0];
                int dSrcY = textRects[idx][1];
                int dw = textRects[idx][2];
                int dh = textRects[idx][3];
                int x = (UiLayout.screenWidth >> 1) - (lw >> 1) - (dw >> 2) - 2;
                int y = (UiLayout.screenHeight >> 2) - (lh >> 1) + 15;
                g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                g.clipRect(x, y, lw, lh);
                g.drawImage(textImage, x - lSrcX, y - lSrcY, 0);
                int x2 = x + (lw + 4);
                g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                g.clipRect(x2, y, dw, dh);
                g.drawImage(textImage, x2 - dSrcX, y - dSrcY, 0);
                return;
            }
            idx = bannerRects[14][0];
            srcX = textRects[idx][0];
            srcY = textRects[idx][1];
            w = textRects[idx][2];
            h = textRects[idx][3];
        } else if (endingTimer < 3000) {
            // Training shows no result banner.
            if (inTraining) return;
            idx = 0;
            switch (endingKind) {
                case 0: idx = bannerRects[11][0]; break;
                case 1: idx = bannerRects[10][0]; break;
                case 2: idx = bannerRects[12][0]; break;
                case 3: idx = bannerRects[13][0]; break;
                default: break;
            }
            srcX = textRects[idx][0];
            srcY = textRects[idx][1];
            w = textRects[idx][2];
            h = textRects[idx][3];
        } else {
            // Count mode needs a fighter in move 35; in arcade an opponent down shows bannerRects
            // 12 instead of a count, matching the win scrollBy records 750 ms into that count.
            if (moveState != 35 && enemyMove != 35) return;
            if (inTraining) return;
            if (inArcade && enemyMove == 35) {
                idx = bannerRects[12][0];
                int aSrcX = textRects[idx][0];
                int aSrcY = textRects[idx][1];
                int aw = textRects[idx][2];
                int ah = textRects[idx][3];
                int x = (UiLayout.screenWidth >> 1) - (aw >> 1);
                int y = (UiLayout.screenHeight >> 2) - (ah >> 1) + 15;
                g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                g.clipRect(x, y, aw, ah);
                g.drawImage(textImage, x - aSrcX, y - aSrcY, 0);
                return;
            }
            // knockdown count in seconds
            int count = moveElapsed / 1000;
            // The count stops at 9 whole seconds; 9 is drawn as two glyphs, bannerRects 0 then
            // bannerRects 9, centred on their combined width.
            if (count > 9) count = 9;
            if (count == 9) {
                int totalW = textRects[bannerRects[0][0]][2]
                  + textRects[bannerRects[9][0]][2];
                int tSrcX = textRects[bannerRects[0][0]][0];
                int tSrcY = textRects[bannerRects[0][0]][1];
                int tw = textRects[bannerRects[0][0]][2];
                int th = textRects[bannerRects[0][0]][3];
                int x = (UiLayout.screenWidth >> 1) - (totalW >> 1);
                int y = (UiLayout.screenHeight >> 2) - (th >> 1) + 15;
                g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                g.clipRect(x, y, tw, th);
                g.drawImage(textImage, x - tSrcX, y - tSrcY, 0);
                int x2 = x + tw;
                int oSrcX = textRects[bannerRects[9][0]][0];
                int oSrcY = textRects[bannerRects[9][0]][1];
                int ow = textRects[bannerRects[9][0]][2];
                int oh = textRects[bannerRects[9][0]][3];
                g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                g.clipRect(x2, y, ow, oh);
                g.drawImage(textImage, x2 - oSrcX, y - oSrcY, 0);
                return;
            }
            idx = bannerRects[count][0];
            srcX = textRects[idx][0];
            srcY = textRects[idx][1];
            w = textRects[idx][2];
            h = textRects[idx][3];
        }
        int x = (UiLayout.screenWidth >> 1) - (w >> 1);
        int y = (UiLayout.screenHeight >> 2) - (h >> 1) + 15;
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        g.clipRect(x, y, w, h);
        g.drawImage(textImage, x - srcX, y - srcY, 0);
    }

    // ═════════════════════════════════════════════════════════════
    //  round clock
    // ═════════════════════════════════════════════════════════════

    private void drawClock(Graphics g) {
        // Story mode shows the clock as m:ss from four glyphs centred together: roundTimer 125000
        // is 125 s, drawn as 2, separator, 0, 5. timerHidden forces 0:00 after a points decision.
        if (!inTraining && !inArcade) {
            int sec = !timerHidden ? roundTimer / 1000 : 0;
            int minutes = sec / 60;
            int rest = sec % 60;
            int tens = rest / 10;
            int ones = rest % 10;

            int totalW = timerDigitRects[minutes][2]
                       + timerDigitRects[10][2]
                       + timerDigitRects[tens][2]
                       + timerDigitRects[ones][2];
            int x = (UiLayout.screenWidth - totalW) / 2;
            int y = UiLayout.buttonY + 1;

            for (int i2 = 0; i2 < 4; i2++) {
                int ch;
                switch (i2) {
                    case 0: ch = minutes; break;
                    // The separator sits 1 px lower, and the tens digit restores y.
                    case 1: ch = 10; y++; break;
                    case 2: ch = tens; y--; break;
                    default: ch = ones; break;
                }
                int k3 = timerDigitRects[ch][0];
                int k = timerDigitRects[ch][1];
                int m3 = timerDigitRects[ch][2];
                int h3 = timerDigitRects[ch][3];
                g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                // setClip replaces the full-screen clip set just before, so each glyph is cut to
                // its own rect.
                g.setClip(x, y, m3, h3);
                g.drawImage(clockImage, x - k3, y - k, 0);
                x += m3;
            }
            g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
            return;
        }

        // Training and arcade show a fixed clock icon whose source and place come from UiLayout.
        int n = UiLayout.centerLeft;
        int i = UiLayout.buttonY;
        int k = UiLayout.originX;
        int m = UiLayout.labelWidth;
        int w = UiLayout.iconSize;
        int h = UiLayout.buttonHeight;
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        g.setClip(n, i, w, h);
        g.drawImage(clockImage, n - k, i - m, 0);
    }

    // ═════════════════════════════════════════════════════════════
    //  text prompt
    // ═════════════════════════════════════════════════════════════

    private void drawSign(Graphics g) {
        // While showSign is set the prompt shows for four paints, then the fifth resets the count
        // and draws nothing, which makes it blink.
        if (signCount > 3) { signCount = 0; return; }
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        String s = Rocky.strings.lookupString(559);
        promptFont.drawString(g, 2 * UiLayout.screenWidth / 3, UiLayout.screenHeight - 16, s, -1, 0);
        signCount++;
    }

    // ═════════════════════════════════════════════════════════════
    //  scrolling popup text
    // ═════════════════════════════════════════════════════════════

    private void showPopup(int stringId) {
        // Popup 557 can be replaced only by −1 or 556, and 558 cannot be replaced while the
        // opponent is stunned; otherwise the new id starts at the right edge. −1 hides the popup.
        if (popupId == 557 && stringId != -1 && stringId != 556) return;
        if (popupId == 558 && enemyStunned) return;
        popupId = stringId;
        popupX = UiLayout.screenWidth;
    }

    /**
     * Scrolls the current popup 10 px left per paint; popupId stays until showPopup changes it.
     */
    private void drawPopup(Graphics g) {
        if (popupId == -1) return;
        popupX -= 10;
        g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        String s = Rocky.strings.lookupString(popupId);
        promptFont.drawString(g, popupX, UiLayout.screenHeight - 16, s, -1, 0);
    }

    // ═════════════════════════════════════════════════════════════
    //  master render
    // ═════════════════════════════════════════════════════════════

    public final void paint(Graphics g) {
        // Paused with no scene over it draws nothing; paused under a scene draws only the ring and
        // the black band.
        try {
            if (paused && Rocky.scene == null) {
                return;
            }
            if (paused && Rocky.scene != null) {
                drawRing(g);
                // The play area is a 128 px band centred vertically and everything below it is
                // filled black: a 208 px screen blacks out from y 168 for 40 px.
                int i = 128 + (UiLayout.screenHeight - 128) / 2;
                short s = UiLayout.screenWidth;
                int k = UiLayout.screenHeight - 128
                      - (UiLayout.screenHeight - 128) / 2;
                g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
                g.setColor(0);
                g.fillRect(0, i, s, k);
                return;
            }
            g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
            drawRing(g);
            // Player first, then opponent, so the opponent overlaps; both fill the frame rows
            // drawSweat reads next.
            drawPlayer(g);
            drawEnemy(g);
            if (sweatKind != -1) drawSweat(g);
            int i = 128 + (UiLayout.screenHeight - 128) / 2;
            short s = UiLayout.screenWidth;
            int k = UiLayout.screenHeight - 128
                  - (UiLayout.screenHeight - 128) / 2;
            g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
            g.setColor(0);
            g.fillRect(0, i, s, k);
            // HUD, clock, banner and popup go over the black band and the fighters.
            drawHud(g);
            drawClock(g);
            drawBanner(g);
            drawPopup(g);
            if (showSign) drawSign(g);
            // Clearing drawn lets the next update tick run. scrollBy() sets it and then skips ticks
            // until a paint has happened.
            drawn = false;
        } catch (Exception e) {}
    }

    // ═════════════════════════════════════════════════════════════
    //  start a player move from input
    // ═════════════════════════════════════════════════════════════

    private void tryPlayerMove(int key, boolean player) {
        // Starts player move `key` (a move number) from idle or stagger only. Leaving a stagger
        // costs 4 balance, away from the +44 threshold; moves 0, 3, 6 and 9 arm hitPause, and 18
        // restarts the dodge tick count.
        if (inputLocked) return;
        if (player) {
            if (moveState != 24 && moveState != 36) return;
            if (moveState == 36) balance -= 4;
            if (key == 18 && player) dodgeCount = 0;
            if (key == 0 || key == 9 || key == 3 || key == 6)
                hitPause = maxHitPause;
            if (key == 9) comboCount = 1;
            setMove(key, true);
        }
    }

    // ═════════════════════════════════════════════════════════════
    //  player state machine
    // ═════════════════════════════════════════════════════════════

    private void updatePlayer(int deltaTime) {
        // Idle has no timer; it changes only through input, a hit or setMove elsewhere.
        if (moveState == 24) return;

        // Move 21 holds until the opponent's punch is in a contact move: 1, 10, 7 or 16 switch to
        // 22, and 4 or 13 to 23; both halve the damage in checkEnemyHit.
        if (moveState == 21) {
            if (counterOpen && !counterFlag) counterFlag = true;
            if (enemyMove == 1 || enemyMove == 10
                    || enemyMove == 7 || enemyMove == 16) {
                setMove(22, true);
            } else if (enemyMove == 4 || enemyMove == 13) {
                setMove(23, true);
            } else {
                return;
            }
            selectPlayerAnim(moveState, -1);
            animFrame = 0;
        }

        // The stagger is checked every tick before the timers: a 1–100 roll at or below rageCount
        // throws move 0 and lowers balance by 4; otherwise 36 is set again, which restarts its
        // timer, so the player stays staggered until a roll succeeds.
        if (moveState >= 36) {
            if (Rocky.randomRange(1, 100) <= rageCount) {
                setMove(0, true);
                balance -= 4;
                knockedBack = true;
                return;
            }
            setMove(36, true);
            return;
        }

        moveTimer -= deltaTime;
        if (stunTimer > 0) stunTimer -= deltaTime;
        if (moveTimer > 0) return;

        // When the stun runs out outside the fall and count moves, the player recovers 5–10%
        // health and goes idle: a 150 maximum gives 7 to 15.
        if (stunned && stunTimer <= 0) {
            stunTimer = 0;
            stunned = false;
            if (moveState != 30 && moveState != 31
                    && moveState != 23 && moveState != 35) {
                playerHealth += Rocky.randomRange(maxHealth * 5 / 100,
                                                  maxHealth * 10 / 100);
                if (playerHealth > maxHealth) playerHealth = maxHealth;
                setMove(24, true);
                return;
            }
        }

        if (moveState >= 22 && moveState <= 23) {
            setMove(24, true);
            return;
        }
        // Moves 24 to 29 return to idle.
        if (moveState >= 24 && moveState < 30) {
            setMove(24, true);
        } else if (moveState == 30 || moveState == 31) {
            // A fall leads to the count, with sparks chosen by endingKind; falling with 31 also
            // lowers balance by 2.
            stunned = false;
            if (moveState == 31) balance -= 2;
            setMove(35, true);
            startSparks(endingKind);
        } else if (moveState == 35) {
            // At the end of the count the player gets up (32) unless a knockout was declared, in
            // which case the opponent takes final move 33 and the 3000 ms ending starts.
            if (finalSwing) {
                setMove(33, false);
                endingTimer = 0;
                endingFight = true;
                moveTimer = 10000;
                return;
            }
            setMove(32, true);
            clearSparks();
        } else if (moveState == 32) {
            inputLocked = false;
            setMove(24, true);
        } else if (moveState == 33 || moveState == 34) {
            return;
        } else if (moveState % 3 == 2) {
            // Other moves are in a triple: the last (k*3+2) returns to idle and the others step to
            // the next, e.g. 0 → 1 → 2 → 24.
            setMove(24, true);
        } else {
            setMove(moveState + 1, true);
        }
        selectPlayerAnim(moveState, 0);
        animFrame = 0;
    }

    // ═════════════════════════════════════════════════════════════
    //  enemy state machine
    // ═════════════════════════════════════════════════════════════

    private void updateEnemy(int deltaTime) {
        // Stops once the ending has begun. Otherwise the opponent's timer runs like the player's,
        // and a finished stun heals 5–10% and returns to idle.
        if (endingFight) return;

        enemyTimer -= deltaTime;
        if (enemyStunTimer > 0) enemyStunTimer -= deltaTime;
        if (enemyTimer > 0) return;

        if (enemyStunned && enemyStunTimer <= 0) {
            enemyStunTimer = 0;
            enemyStunned = false;
            if (enemyMove != 30 && enemyMove != 31
                    && enemyMove != 23 && enemyMove != 35) {
                enemyHealth += Rocky.randomRange(maxEnemyHealth * 5 / 100,
                                                maxEnemyHealth * 10 / 100);
                if (enemyHealth > maxEnemyHealth) enemyHealth = maxEnemyHealth;
                resetToIdle();
                return;
            }
        }

        enemyAnimTick = 0;

        // A fall leads to the count; sparks start here only outside arcade.
        if (enemyMove == 30 || enemyMove == 31) {
            enemyStunned = false;
            if (enemyMove == 31) balance += 2;
            setMove(35, false);
            if (!inArcade) startSparks(endingKind);
        } else if (enemyMove == 35) {
            // At the end of the count a declared knockout gives the player final move 33;
            // otherwise the opponent gets up.
            if (finalSwing) {
                setMove(33, true);
                endingTimer = 0;
                endingFight = true;
                enemyTimer = 10000;
                return;
            }
            setMove(32, false);
            clearSparks();
        } else if (enemyMove == 32) {
            inputLocked = false;
            resetToIdle();
        } else if (enemyMove == 33 || enemyMove == 34) {
            return;
        } else if (enemyMove == 26 || enemyMove == 27 || enemyMove == 28) {
            // Hit reactions 26 to 28 return to idle, or to 29 if the hit left the opponent
            // stunned.
            if (!enemyStunned) {
                resetToIdle();
            } else {
                setMove(29, false);
            }
        } else if (enemyMove == 29) {
            for (int i = 0; i < 3; i++) cooldowns[i] = 0;
            resetToIdle();
        } else if (enemyMove == 24) {
            // Idle expired: play the next planned punch, or replan when none are left.
            playNextMove();
        } else if (enemyMove == 25) {
            resetToIdle();
        } else if (enemyMove >= 36) {
            // Move 36 itself always plays on at timer end; 37 and 38 only with chance styleStats
            // column 15 / 4, e.g. 70/4 = 17%. Playing on raises balance by 4 and starts the
            // knockedBack pull-back.
            if (Rocky.randomRange(1, 100) <= styleStats[styleId][15] / 4
                    || enemyMove == 36) {
                playNextMove();
                balance += 4;
                knockedBack = true;
            } else {
                setMove(36, false);
            }
        } else if (enemyMove % 3 == 2) {
            // After moves 20 and 23 the opponent strikes again with chance 50 + 5 × styleId
            // percent (style 6 counts as 0); the first planned slot becomes kind 0 before
            // playNextMove.
            if (enemyMove != 20 && enemyMove != 22 && enemyMove != 23) {
                playNextMove();
            } else {
                int r = Rocky.randomRange(1, 100);
                int bonus = 0;
                if (styleId != 6) bonus = styleId;
                if (r < 50 + bonus * 5) {
                    enemyMoves[0] = 0;
                    playNextMove();
                } else {
                    resetToIdle();
                }
            }
        } else {
            setMove(enemyMove + 1, false);
        }
        // Keeps the opponent's animation in step with the move just chosen.
        enemyAnimIndex = moveAnimIndex[enemyMove];
        enemyAnimFrame = 0;
    }

    // ═════════════════════════════════════════════════════════════
    //  setMove() — player move when player is true, enemy move otherwise
    // ═════════════════════════════════════════════════════════════

    private void setMove(int moveIndex, boolean player) {
        // Sets a fighter's move and its timer. balance is clamped first so the ±44 tests below see
        // the clamped value.
        if (balance < -44) balance = -44;
        if (balance > 44) balance = 44;

        if (player) {
            // Idle is redirected: to 29 while stunned, or to stagger 36 at balance +44, showing
            // popup 557 and seeding rageCount at 1 when it is still 0.
            if (stunned && moveIndex == 24) {
                moveIndex = 29;
            } else if (balance == 44 && moveIndex == 24) {
                if (rageCount == 0) {
                    rageCount = 1;
                    showPopup(557);
                }
                moveIndex = 36;
            }
            moveState = moveIndex;
            animFrame = 0;
            // Moves below 21 use frameDurations; move 7, row 2 column 1, lasts 125 ms.
            if (moveState < 21) {
                moveTimer = frameDurations[moveState / 3][moveState % 3] * 125;
                accumulator = 0;
            } else if (moveState == 29) {
                // Entering 29 starts a 6000 ms stun once; re-entering while stunned keeps the
                // running timers.
                if (!stunned) {
                    stunned = true;
                    stunTimer = 6000;
                    moveTimer = 6000;
                }
            } else if (moveState == 21) {
                moveTimer = 5000;
                accumulator = 0;
            } else if (moveState == 22) {
                moveTimer = frameDurations[7][1] * 125;
                accumulator = 0;
            } else if (moveState == 23) {
                moveTimer = frameDurations[7][1] * 125;
                accumulator = 0;
            } else if (moveState == 35) {
                // The count restarts moveElapsed. In training it lasts 2000 ms; otherwise
                // randomRange(round/2 + 1, round/2 + knockdowns + 1) × 4000 ms, so round 2 with 2
                // knockdowns picks 2 to 4, 8 to 16 s. tryKnockout may then declare a knockout.
                moveElapsed = 0;
                if (inTraining) {
                    moveTimer = 2000;
                } else {
                    moveTimer = Rocky.randomRange(roundNumber / 2 + 1,
                                            roundNumber / 2 + knockdowns + 1) * 4 * 125 * 8;
                }
                tryKnockout(true);
            } else if (moveState != 30 && moveState != 31) {
                // Getting up restores a random 25–40% of the maximum (25–33% in arcade), gives the
                // opponent 5%, and sets accumulator to the move's 1000 ms.
                if (moveState == 32) {
                    // getting up: recover part of the health
                    int percent;
                    if (inArcade) {
                        percent = 33;
                    } else {
                        if (knockdowns < 2) {}
                        percent = 40;
                    }
                    playerHealth += Rocky.randomRange(
                            maxHealth * 25 / 100, maxHealth * percent / 100);
                    if (playerHealth > maxHealth) playerHealth = maxHealth;
                    enemyHealth += maxEnemyHealth * 5 / 100;
                    if (enemyHealth > maxEnemyHealth) enemyHealth = maxEnemyHealth;
                    offsetX = 50;
                    offsetY = 50;
                    moveTimer = attackDurations[moveState - 24] * 125;
                    accumulator = moveTimer;
                } else {
                    accumulator = 0;
                    moveTimer = attackDurations[moveState - 24] * 125;
                }
            } else {
                // Falling zeroes the sprite offsets and shows popup 556, except in training and in
                // the two scripted story bouts.
                accumulator = 0;
                offsetX = 0;
                offsetY = 0;
                if (!inTraining && (Rocky.world != 5 || roundNumber != 2)
                        && (Rocky.world != 9 || roundNumber != 0) || inArcade) {
                    showPopup(556);
                }
                moveTimer = attackDurations[moveState - 24] * 125;
            }

            // Hit reactions 26 and 27 and falls start a random sweat kind 0–2 unless the 1–100
            // roll reaches 99; falls return here.
            if (moveState == 26 && Rocky.randomRange(1, 100) < 99)
                startSweat(0 + Rocky.randomRange(0, 2), true);
            if (moveState == 27 && Rocky.randomRange(1, 100) < 99)
                startSweat(0 + Rocky.randomRange(0, 2), true);
            if (moveState == 30 || moveState == 31) {
                if (Rocky.randomRange(1, 100) < 99)
                    startSweat(0 + Rocky.randomRange(0, 2), true);
                return;
            }
        } else {
            // The opponent has no popup or rageCount; at −44 it simply staggers.
            if (enemyStunned && moveIndex == 24) {
                moveIndex = 29;
            } else if (balance == -44 && moveIndex == 24) {
                moveIndex = 36;
            }

            enemyMove = moveIndex;
            enemyAnimFrame = 0;

            // Opponent timers come from its styleId rows of blockDurations and counterDurations.
            if (enemyMove < 21) {
                enemyTimer = blockDurations[styleId][enemyMove / 3][enemyMove % 3] * 125;
            } else if (enemyMove == 22) {
                enemyTimer = blockDurations[styleId][7][1] * 125;
            } else if (enemyMove == 23) {
                enemyTimer = blockDurations[styleId][7][1] * 125;
            } else if (enemyMove == 29) {
                if (!enemyStunned) {
                    enemyStunned = true;
                    enemyStunTimer = 6000;
                    enemyTimer = 6000;
                    if (inTraining) showPopup(558);
                } else {
                    enemyTimer = enemyStunTimer;
                }
            } else if (enemyMove == 24) {
                enemyTimer = Rocky.randomRange(minIdleTime, maxIdleTime) * 125;
            } else if (enemyMove == 36) {
                // The opponent's stagger lasts 30–60 × 125 ms, 3750 to 7500 ms.
                enemyTimer = Rocky.randomRange(30, 60) * 125;
            } else if (enemyMove == 35) {
                // The opponent's count lasts 2000 ms in training, 2–3 s on its first knockdown of
                // the round and 4–6 s after that.
                moveElapsed = 0;
                if (inTraining) {
                    enemyTimer = 2000;
                } else if (enemyKnockdowns == 1) {
                    enemyTimer = Rocky.randomRange(2, 3) * 125 * 8;
                } else {
                    enemyTimer = Rocky.randomRange(4, 6) * 125 * 8;
                }
                tryKnockout(false);
            } else if (enemyMove == 32) {
                if (enemyKnockdowns < 2) {}
                // Getting up restores 25–40% of the opponent's maximum and gives the player 5%.
                enemyHealth += Rocky.randomRange(
                        maxEnemyHealth * 25 / 100, maxEnemyHealth * 40 / 100);
                if (enemyHealth > maxEnemyHealth) enemyHealth = maxEnemyHealth;
                playerHealth += maxHealth * 5 / 100;
                if (playerHealth > maxHealth) playerHealth = maxHealth;
                enemyOffsetX = 50;
                enemyOffsetY = 50;
                enemyTimer = counterDurations[styleId][enemyMove - 24] * 125;
                accumulator = enemyTimer;
            } else {
                if (enemyMove == 30 || enemyMove == 31) {
                    accumulator = 0;
                    enemyOffsetX = 0;
                    enemyOffsetY = 0;
                }
                enemyTimer = counterDurations[styleId][enemyMove - 24] * 125;
            }

            // Same sweat rule as for the player, placed at the opponent's head.
            if (enemyMove == 26 && Rocky.randomRange(1, 100) < 99)
                startSweat(0 + Rocky.randomRange(0, 2), false);
            if (enemyMove == 27 && Rocky.randomRange(1, 100) < 99)
                startSweat(0 + Rocky.randomRange(0, 2), false);
            if ((enemyMove == 30 || enemyMove == 31)
                    && Rocky.randomRange(1, 100) < 99)
                startSweat(0 + Rocky.randomRange(0, 2), false);
        }
    }

    private void startSweat(int kind, boolean mirrored) {
        sweatMirrored = mirrored;
        sweatKind = kind;
        sweatFrame = 0;
    }

    // ═════════════════════════════════════════════════════════════
    //  enemy reaction to the player's attacks
    // ═════════════════════════════════════════════════════════════

    private void enemyDefend() {
        // Before the intro ends, and while the player is falling, counting or getting up, the
        // opponent is forced back to idle each tick and replanned, unless it holds final move 33
        // or 34.
        if (introTime < 4000
                || moveState == 30 || moveState == 31
                || moveState == 35 || moveState == 32) {
            if (enemyMove == 33 || enemyMove == 34) {
                return;
            }
            resetToIdle();
        }

        int i;
        // Only an idle opponent (i = −2) reacts below; every other value ends the method without
        // acting.
        switch (enemyMove) {
            case 0: case 1: i = 0; break;
            case 2: i = 3; break;
            case 3: case 4: i = 1; break;
            case 5: i = 4; break;
            case 6: case 7: i = 2; break;
            case 8: i = 5; break;
            case 24: i = -2; break;
            case 29: i = -1; break;
            default: return;
        }

        if (i == -1) return;

        if (i == -2) {
            // idle enemy may dodge or block the incoming punch
            if (moveState != 6 && moveState != 0 && moveState != 7
                    && moveState != 1 && moveState != 9 && moveState != 10) {
                // Against windup 3 or 4 the opponent reacts with chance column 12, taking move 23
                // unless a second roll is within column 14, which picks dodge 18.
                if (moveState != 3 && moveState != 4) {
                    return;
                }
                if (Rocky.randomRange(1, 100) <= styleStats[styleId][12]) {
                    if (Rocky.randomRange(1, 100) > styleStats[styleId][14]) {
                        setMove(23, false);
                    } else {
                        enemyDodgeCount = 0;
                        setMove(18, false);
                    }
                }
                return;
            }
            // Against 0, 1, 6, 7, 9 or 10 the same chances apply, but moves 0 and 1 are always met
            // with move 22, never a dodge. Style 0 reacts 45% of the time and dodges 60% of those.
            if (Rocky.randomRange(1, 100) <= styleStats[styleId][12]) {
                if (Rocky.randomRange(1, 100) <= styleStats[styleId][14]
                        && moveState != 0 && moveState != 1) {
                    enemyDodgeCount = 0;
                    setMove(18, false);
                } else {
                    setMove(22, false);
                }
            }
        }
    }

    // ═════════════════════════════════════════════════════════════
    //  enemy move sequence builder
    // ═════════════════════════════════════════════════════════════

    private void planEnemyMoves() {
        // Finishing blow: with its bar full and the player at zero health, the plan is a single
        // kind-2 punch.
        if (enemyBarTarget >= 100 && playerHealth <= 0) {
            enemyMoveCount = 1;
            enemyMoves[0] = 2;
            enemyMoveIndex = 0;
            return;
        }

        // Plan length drawn between styleStats columns 19 and 20.
        int count = Rocky.randomRange(styleStats[styleId][19],
                              styleStats[styleId][20]);

        // The two scripted story bouts replace the random plan with fixed sequences.
        if (Rocky.world == 5 && !inTraining && !inArcade
                && roundNumber == 2) {
            enemyMoveCount = 9;
            enemyMoves[0] = 1;
            enemyMoves[1] = 1;
            enemyMoves[2] = 1;
            enemyMoves[3] = 0;
            enemyMoves[4] = 0;
            enemyMoves[5] = 0;
            enemyMoves[6] = 3;
            enemyMoves[7] = 2;
            enemyMoves[8] = 2;
            enemyMoveIndex = 0;
            return;
        }

        if (Rocky.world == 9 && !inTraining && !inArcade
                && roundNumber == 0) {
            enemyMoveCount = 18;
            enemyMoves[0] = 1; enemyMoves[1] = 0;
            enemyMoves[2] = 0; enemyMoves[3] = 0;
            enemyMoves[4] = 3; enemyMoves[5] = 0;
            enemyMoves[6] = 3; enemyMoves[7] = 1;
            enemyMoves[8] = 1; enemyMoves[9] = 1;
            enemyMoves[10] = 0; enemyMoves[11] = 0;
            enemyMoves[12] = 0; enemyMoves[13] = 3;
            enemyMoves[14] = 2; enemyMoves[15] = 2;
            enemyMoves[16] = 2; enemyMoves[17] = 2;
            enemyMoveIndex = 0;
            return;
        }

        enemyMoveCount = count;
        // Each slot: with a full bar, column 10 percent becomes kind 2; otherwise a 0–99 roll
        // under column 6 gives kind 0, under column 6 + 8 kind 1, and higher rolls leave the
        // slot's earlier value. Style 4 (30 and 20) leaves about half the slots unchanged.
        for (int i = 0; i < count; i++) {
            if (Rocky.randomRange(0, 99) < styleStats[styleId][10]
                    && enemyBarTarget >= 100) {
                enemyMoves[i] = 2;
            } else {
                int r = Rocky.randomRange(0, 99);
                byte light = styleStats[styleId][6];
                if (r < light) {
                    enemyMoves[i] = 0;
                } else if (r < light + styleStats[styleId][8]) {
                    enemyMoves[i] = 1;
                }
            }
        }
        enemyMoveIndex = 0;
    }

    /**
     * A stunned opponent is left alone; otherwise it goes idle with a fresh plan.
     */
    private void resetToIdle() {
        if (enemyStunned) return;
        setMove(24, false);
        planEnemyMoves();
    }

    /**
     * Starts the next planned punch as move kind × 3 and advances the index; after the last one
     * the count drops to 0, so the following call replans through resetToIdle.
     */
    private void playNextMove() {
        if (enemyMoveCount > 0) {
            byte k = enemyMoves[enemyMoveIndex];
            if (!counterOpen) counterOpen = true;
            setMove(k * 3, false);
            enemyMoveIndex++;
            if (enemyMoveIndex >= enemyMoveCount) enemyMoveCount = 0;
            return;
        }
        resetToIdle();
    }

    // ═════════════════════════════════════════════════════════════
    //  enemy punch lands on the player
    // ═════════════════════════════════════════════════════════════

    private boolean checkEnemyHit() {
        // Called every tick: returns true when an opponent punch in a contact move lands. Falling,
        // counting and hit-reaction moves cannot be hit, and the reaction set here blocks the same
        // punch on the next tick.
        if (moveState == 30 || moveState == 31
                || moveState == 35
                || moveState == 27 || moveState == 26
                || moveState == 28) {
            return false;
        }
        if (enemyMove != 1 && enemyMove != 4 && enemyMove != 7
                && enemyMove != 10 && enemyMove != 13
                && enemyMove != 16) {
            return false;
        }

        // Dodges 18 to 20 avoid the punch, counting a block and, in training, a style point.
        if (moveState == 18 || moveState == 19 || moveState == 20) {
            if (inTraining) stylePoints++;
            blockCount++;
            return false;
        }

        int dmg = 0;
        switch (enemyMove) {
            case 1: case 10: dmg = enemyLightDamage; break;
            case 4: case 13: dmg = enemyMidDamage; break;
            case 7: case 16: dmg = enemyHeavyDamage; break;
            default: break;
        }

        // Outside guard moves 21–23 the punch plays a sound and pushes balance toward the player's
        // stagger: move 1 adds 2, move 7 adds 4, any other contact 3. Inside them damage is
        // halved, e.g. heavy 15 → 7.
        if (moveState != 21 && moveState != 22 && moveState != 23) {
            if (enemyMove == 7) {
                if (Rocky.audioOn) Rocky.playSound(4, false);
                balance += 4;
            } else if (enemyMove != 1) {
                if (Rocky.audioOn) Rocky.playSound(4, false);
                balance += 3;
            } else {
                if (Rocky.audioOn) Rocky.playSound(4, false);
                balance += 2;
            }
        } else {
            dmg /= 2;
        }

        if (dmg <= 0) return false;

        enemyDamageDealt += dmg;
        playerHealth -= dmg;
        if (playerHealth < 0) playerHealth = 0;

        // At zero health the player is stunned (29) and 20 bar points pass to the opponent; a move
        // 7 on an already stunned player knocks them down, falling with 31 when balance is 40 or
        // more.
        if (playerHealth <= 0 && moveState != 29) {
            setMove(29, true);
            playerBarTarget -= 20;
            enemyBarTarget += 20;
            if (playerBarTarget < 0) playerBarTarget = 0;
            if (enemyBarTarget > 100) enemyBarTarget = 100;
        } else if (playerHealth <= 0 && enemyMove == 7) {
            if (balance >= 40) knockDown(true, false);
            else knockDown(true, true);
            playerBarTarget = 20;
            enemyBarTarget = 80;
        } else {
            // Otherwise the bars shift 12 points, except in the two scripted bouts, and the player
            // takes reaction 26, 27 or 28 by punch strength, or 37 or 38 when staggered.
            if (moveState != 21 && moveState != 22 && moveState != 23) {
                if ((Rocky.world != 5 || roundNumber != 2)
                        && (Rocky.world != 9 || roundNumber != 0) || inTraining || inArcade) {
                    enemyBarTarget += 12;
                    if (enemyBarTarget > 100) enemyBarTarget = 100;
                    playerBarTarget -= 12;
                    if (playerBarTarget < 0) playerBarTarget = 0;
                }
                if (enemyMove == 4 || enemyMove == 13) {
                    if (inTraining) guardPoints += 2;
                    setMove(moveState >= 36 ? 38 : 27, true);
                } else if (enemyMove == 7 || enemyMove == 16) {
                    if (inTraining) guardPoints += 2;
                    setMove(moveState >= 36 ? 37 : 28, true);
                } else {
                    if (inTraining) guardPoints++;
                    setMove(moveState >= 36 ? 37 : 26, true);
                }
            }
            selectPlayerAnim(moveState, -1);
        }
        return true;
    }

    // ═════════════════════════════════════════════════════════════
    //  pick the player animation, optionally the alternate one
    // ═════════════════════════════════════════════════════════════

    private void selectPlayerAnim(int hitState, int direction) {
        // Picks primary moveAnimIndex[moveState] or the alternate moveAnimIndex[moveState + 9]:
        // direction 1 forces the alternate, direction 0 or a move above 9 the primary, and other
        // directions for moves up to 9 toss a coin. The index uses moveState, not hitState.
        int r;
        if (direction == 1) {
            r = 1;
        } else if (hitState <= 9 && direction != 0) {
            r = Rocky.randomRange(0, 1);
        } else {
            r = 0;
        }
        if (r == 0) {
            animIndex = moveAnimIndex[moveState];
        } else {
            animIndex = moveAnimIndex[moveState + 9];
        }
    }

    // ═════════════════════════════════════════════════════════════
    //  player punch lands on the enemy
    // ═════════════════════════════════════════════════════════════

    private boolean checkPlayerHit() {
        // Mirror of checkEnemyHit for the player's contact moves 1, 4, 7 and 10.
        if (enemyMove == 30 || enemyMove == 31
                || enemyMove == 35
                || enemyMove == 27 || enemyMove == 28
                || enemyMove == 26) {
            return false;
        }
        if (moveState != 1 && moveState != 4
                && moveState != 7 && moveState != 10) {
            return false;
        }

        // An opponent dodging with move 19 avoids the punch and breaks the combo.
        if (enemyMove == 19) {
            comboCount = 0;
            return false;
        }

        int dmg = 0;
        switch (moveState) {
            case 1: case 10: dmg = lightDamage; break;
            case 4: dmg = midDamage; break;
            case 7: dmg = heavyDamage; break;
            default: break;
        }
        // Every landed punch deals at least 3 before any halving.
        if (dmg < 3) dmg = 3;

        // An unblocked punch lowers balance toward the opponent's stagger by 2, 3 or 4; a block by
        // 22 or 23 halves damage and adds 125 ms to hitPause.
        if (enemyMove != 22 && enemyMove != 23) {
            if (moveState == 7) {
                if (Rocky.audioOn) Rocky.playSound(4, false);
                balance -= 4;
            } else if (moveState != 1) {
                if (Rocky.audioOn) Rocky.playSound(4, false);
                balance -= 3;
            } else {
                if (Rocky.audioOn) Rocky.playSound(4, false);
                balance -= 2;
            }
        } else {
            dmg /= 2;
            hitPause += 125;
        }

        if (dmg <= 0) {
            comboCount = 0;
            return false;
        }

        // Training: move 1 earns a style point, move 10 a style and a counter point, moves 4 and 7
        // a counter point.
        if (inTraining) {
            if (moveState == 1) {
                stylePoints++;
            } else {
                if (moveState == 10) {
                    stylePoints++;
                }
                counterPoints++;
            }
        }
        damageDealt += dmg;
        hitCount++;
        // In story world 9 the hit still counts in damageDealt and hitCount but removes no health.
        if (Rocky.world == 9 && !inTraining && !inArcade) dmg = 0;

        enemyHealth -= dmg;
        if (enemyHealth < 0) enemyHealth = 0;

        // At zero health the opponent is stunned and 20 bar points pass to the player; a move 7 on
        // a stunned opponent knocks it down, falling with 31 at balance −40 or lower.
        if (enemyHealth <= 0 && enemyMove != 29) {
            setMove(29, false);
            playerBarTarget += 20;
            enemyBarTarget -= 20;
            if (enemyBarTarget < 0) enemyBarTarget = 0;
            if (playerBarTarget > 100) playerBarTarget = 100;
        } else if (enemyHealth <= 0 && moveState == 7) {
            if (balance <= -40) knockDown(false, false);
            else knockDown(false, true);
            if ((Rocky.world != 5 || roundNumber != 2)
                    && (Rocky.world != 9 || roundNumber != 0) || inTraining || inArcade) {
                enemyBarTarget = 20;
                playerBarTarget = 80;
            }
        } else {
            // Unblocked hits shift the bars 12 points (not in the scripted bouts) and set the
            // opponent's reaction; light hits grow comboCount, heavier ones reset it.
            if (enemyMove != 22 && enemyMove != 23) {
                if ((Rocky.world != 5 || roundNumber != 2)
                        && (Rocky.world != 9 || roundNumber != 0) || inTraining || inArcade) {
                    playerBarTarget += 12;
                    if (playerBarTarget > 100) playerBarTarget = 100;
                    enemyBarTarget -= 12;
                    if (enemyBarTarget < 0) enemyBarTarget = 0;
                }
                if (moveState == 4 || moveState == 13) {
                    comboCount = 0;
                    setMove(enemyMove >= 36 ? 38 : 27, false);
                } else if (moveState == 7 || moveState == 16) {
                    comboCount = 0;
                    setMove(enemyMove >= 36 ? 37 : 28, false);
                } else {
                    comboCount++;
                    setMove(enemyMove >= 36 ? 37 : 26, false);
                }
            } else {
                comboCount = 0;
            }
            enemyAnimIndex = moveAnimIndex[enemyMove];
        }
        return true;
    }

    // ═════════════════════════════════════════════════════════════
    //  whether a knockdown ends the fight
    // ═════════════════════════════════════════════════════════════

    private boolean rollKnockout(boolean playerDown) {
        // Rolls first, then decides. Training never ends on a knockout. A downed player is knocked
        // out only in the two scripted story bouts.
        int roll = Rocky.randomRange(1, 100);
        if (inTraining) return false;
        if (playerDown) {
            if ((Rocky.world == 5 && roundNumber == 2
                    || Rocky.world == 9 && roundNumber == 0) && !inTraining && !inArcade) {
                return true;
            }
            return false;
        }
        // A downed opponent outside story worlds 1, 5 and 9 is out when the roll is under
        // (damageDealt − damage taken − 100)/3, floored at 0, plus 5 per round, capped at 75:
        // dealt 250, taken 90, round 3 gives 20 + 15 = 35.
        if (Rocky.world != 1 && Rocky.world != 5 && Rocky.world != 9
                || inArcade || inTraining) {
            int chance = (damageDealt - enemyDamageDealt - 100) / 3;
            if (chance < 0) chance = 0;
            chance += roundNumber * 5;
            if (chance > 75) chance = 75;
            if (roll < chance) return true;
            return false;
        }
        return false;
    }

    /**
     * Counts a knockdown for the player (hero true) or the opponent and starts the fall: 30, or 31
     * with balance moved 2 (down for the player, up for the opponent). Input stays locked until a
     * getting-up move ends.
     */
    private void knockDown(boolean hero, boolean straight) {
        if (hero) {
            knockdowns++;
            if (straight) {
                setMove(30, true);
            } else {
                balance -= 2;
                setMove(31, true);
            }
        } else {
            enemyKnockdowns++;
            if (straight) {
                setMove(30, false);
            } else {
                balance += 2;
                setMove(31, false);
            }
        }
        inputLocked = true;
    }

    /**
     * Called when a fighter enters the count; if rollKnockout succeeds, that fighter's timer is
     * set to 10000 ms and declareKnockout records the result.
     */
    private void tryKnockout(boolean hero) {
        if (hero) {
            if (!rollKnockout(hero)) return;
            moveTimer = 10000;
        } else {
            if (!rollKnockout(hero)) return;
            enemyTimer = 10000;
        }
        declareKnockout(hero);
    }

    // ═════════════════════════════════════════════════════════════
    //  decision after the last round
    // ═════════════════════════════════════════════════════════════

    private void endOnPoints() {
        // Decision after round 5: more damage dealt than taken wins with endingKind 2 and outcome
        // 2; otherwise endingKind 3 and outcome 3, except story world 1, which saves and sets
        // outcome 2 without comparing damage.
        endingFight = true;
        endingTimer = 0;
        inputLocked = true;
        timerHidden = true;
        if (damageDealt > enemyDamageDealt && Rocky.world != 1) {
            endingKind = 2;
            Rocky.outcome = 2;
            setMove(33, true);
        } else {
            endingKind = 3;
            if (Rocky.world == 1) {
                Rocky.saveGame();
                Rocky.saveProfile();
                Rocky.outcome = 2;
            } else {
                Rocky.outcome = 3;
            }
            setMove(33, false);
        }
    }

    /**
     * hero true means the player is down: outcome 2 with a save in world 9 or world 5 round 2,
     * else 3. The opponent down gives outcome 0. finalSwing makes the end of the count lead to the
     * final poses.
     */
    private void declareKnockout(boolean hero) {
        finalSwing = true;
        endingKind = 0;
        inputLocked = true;
        if (hero) {
            if (Rocky.world == 5 && roundNumber == 2
                    || Rocky.world == 9) {
                Rocky.saveGame();
                Rocky.saveProfile();
                Rocky.outcome = 2;
            } else {
                Rocky.outcome = 3;
            }
        } else {
            Rocky.outcome = 0;
        }
    }

    private void clearSparks() { sparkCount = 0; sparksActive = false; }

    /**
     * Places spark i at a random x across the screen and a y in a 35 px band starting 60 px above
     * the vertical centre, e.g. 44 to 79 on a 208 px screen, and restarts its frames.
     */
    private void resetSpark(int i) {
        int top = (UiLayout.screenHeight >> 1) - 70 + 10;
        short n = UiLayout.screenWidth;
        int bottom = top + 35;
        sparkXs[i] = Rocky.randomRange(0, n);
        sparkYs[i] = Rocky.randomRange(top, bottom);
        sparkFrames[i] = 0;
    }

    /**
     * Kind −1 gives 1 spark in rounds 2–4 and 2 otherwise; kinds 0 and 1 give 2 in rounds 2–4 and
     * 4 otherwise; kinds 2 and 3 give 2; any other kind gives 1.
     */
    private void startSparks(int kind) {
        int count = 0;

        if (kind == -1) {
            count = (roundNumber > 1 && roundNumber < 5) ? 0 : 1;
        } else if (kind == 0) {
            count = (roundNumber > 1 && roundNumber < 5) ? 1 : 2;
        } else if (kind == 1) {
            count = (roundNumber > 1 && roundNumber < 5) ? 1 : 2;
        } else if (kind == 2 || kind == 3) {
            count = 1;
        }

        if (count == 0) sparkCount = 1;
        if (count == 1) sparkCount = 2;
        if (count == 2) sparkCount = 4;

        // later sparks start with a delay
        for (int i = 0; i < sparkCount; i++) {
            // Spark i starts at frame −i, so four sparks appear one tick apart.
            resetSpark(i);
            sparkFrames[i] -= i;
        }
        sparksActive = true;
    }

    // ═════════════════════════════════════════════════════════════
    //  master per-frame update
    // ═════════════════════════════════════════════════════════════

    public final void scrollBy(int timeSlice, int interval) {
        // One logic tick of up to 125 ms: training stat conversion (even while paused), the
        // loader, the drawn gate, clocks, intro, ending checks, effects, animations, both state
        // machines, the opponent's reaction, the two hit checks and a repaint request.
        try {
            if (inTraining) {
                // Training tallies turn into gains, each capped by Rocky's maximum for that stat
                // and announced with a popup.
                if (stylePoints >= 6) {
                    stylePoints -= 6;
                    if (savedSpeed < Rocky.maxTrainedSpeed) {
                        savedSpeed++;
                        showPopup(562);
                    }
                }
                if (counterPoints >= 3) {
                    counterPoints -= 3;
                    if (savedStrength < Rocky.maxTrainedStrength) {
                        savedStrength++;
                        showPopup(560);
                    }
                }
                if (guardPoints >= 4) {
                    guardPoints -= 4;
                    if (savedHealth < Rocky.maxTrainedHealth) {
                        savedHealth++;
                        showPopup(561);
                    }
                }
            }

            if (paused) return;

            // While loading, each tick runs one loader step and moves to the next unless the step
            // just ended loading.
            if (Rocky.loadStep != -1) {
                loadNextAsset();
                if (Rocky.loadStep != -1) Rocky.loadStep++;
                return;
            }

            // Long gaps are clamped to 125 ms, so no timer skips more than one duration unit per
            // tick.
            if (timeSlice > 125) timeSlice = 125;

            if (drawn) return;

            if (hitPause > 0) {
                hitPause -= timeSlice;
                if (hitPause < 0) hitPause = 0;
            }

            // A clock at zero runs nextRound, which restarts it.
            if (roundTimer <= 0) nextRound();

            blinkPhase = (blinkPhase + 1) % 3;

            if (inArcade) Rocky.arcadeTime += timeSlice;

            bellFrame++;

            // The ending lasts 3000 ms before endFight.
            if (endingFight) {
                endingTimer += timeSlice;
                if (endingTimer >= 3000) {
                    endFight(true);
                    return;
                }
            }

            // From 1000 ms the prompt and round banner show, stuns lift and balance eases toward 0
            // by 2 per tick (±1 snaps to 0); training counts twice as fast. At 4000 ms input
            // opens, the bell rings and story round 0 shows popup 590 + world/2.
            if (introTime < 4000) {
                introTime += timeSlice;
                if (inTraining) introTime += timeSlice;
                if (introTime >= 1000) {
                    showSign = true;
                    roundIntro = true;
                    stunned = false;
                    enemyStunned = false;
                    if (balance < 0) balance += 2;
                    else if (balance > 0) balance -= 2;
                    if (balance == -1 || balance == 1) balance = 0;
                }
                if (introTime >= 4000) {
                    inputLocked = false;
                    introTime = 4000;
                    showSign = false;
                    if (Rocky.audioOn) Rocky.playSound(1, false);
                    bellRow = 1;
                    roundIntro = false;
                    if (!inArcade && !inTraining && roundNumber == 0) {
                        showPopup(590 + Rocky.world / 2);
                    }
                }
            }

            // After a stagger breaks, balance is pulled back inside ±30 by 2 per tick and rage is
            // cleared.
            if (knockedBack) {
                rageCount = 0;
                showPopup(-1);
                if (balance > 30) balance -= 2;
                else if (balance < -30) balance += 2;
                else knockedBack = false;
            }

            // The story clock runs at three times real time, and only while input is open.
            if (!inputLocked && !inTraining && !inArcade)
                roundTimer -= timeSlice * 3;

            // A held key is replayed each tick as event 515.
            if (pendingKey != 0) handleEvent(515, pendingKey, 0);

            if (moveState == 35 || enemyMove == 35) {
                moveElapsed += timeSlice;
            }

            // Ten seconds down with no knockout declared ends the bout against the player; the
            // opponent takes final move 33.
            if (moveState == 35 && moveElapsed >= 10000 && !finalSwing) {
                declareKnockout(true);
                setMove(33, false);
                endingTimer = 0;
                endingFight = true;
                moveTimer = 10000;
                return;
            }

            // In arcade the opponent's first knockdown ends the bout as a win (outcome 0, one more
            // arcade win) 750 ms into its count.
            if (inArcade && enemyKnockdowns == 1) {
                if (moveElapsed > 750 && enemyMove == 35) {
                    Rocky.outcome = 0;
                    Rocky.arcadeWins++;
                    endFight(true);
                    return;
                }
            } else if (inTraining && (knockdowns == 3 || enemyKnockdowns == 3)
                    && moveElapsed > 750
                    && (moveState == 35 || enemyMove == 35)) {
                // In training the third knockdown of either fighter ends the bout 750 ms into the
                // count; inTraining is true here, so the outcome is 2.
                Rocky.outcome = !inTraining && moveState == 35
                        ? (byte) 3 : (byte) 2;
                endFight(true);
                return;
            }

            // Each spark steps a frame and re-rolls on reaching −1; waiting sparks count up toward
            // 0.
            if (sparksActive) {
                for (int i = 0; i < sparkCount; i++) {
                    sparkFrames[i]++;
                    if (sparkFrames[i] >= 0 && sparkIndex[0][sparkFrames[i]] == -1) resetSpark(i);
                }
            }

            // The splash ends on reaching −1 in its row.
            if (sweatKind != -1) {
                sweatFrame++;
                if (sweatFrames[sweatKind][sweatFrame] == -1) {
                    sweatFrame = 0;
                    sweatKind = -1;
                }
            }

            // Animations run before the state machines, each wrapped so a failed lookup skips only
            // that fighter's animation step.
            try { animatePlayer(timeSlice); } catch (Exception e) {}
            try { animateEnemy(timeSlice); } catch (Exception e) {}
            updatePlayer(timeSlice);
            updateEnemy(timeSlice);
            // The opponent's hit is resolved first: when both contact moves coincide, the player's
            // move has already become a hit reaction and the player's punch does not land.
            enemyDefend();
            checkEnemyHit();
            checkPlayerHit();

            drawn = true;
            Rocky.gameCanvas.repaint();
        } catch (Exception e) {}
    }

    // ═════════════════════════════════════════════════════════════
    //  player sprite animation advance
    // ═════════════════════════════════════════════════════════════

    private void animatePlayer(int deltaTime) {
        // Resyncs animIndex when it matches the primary animation (above move 9) or neither
        // primary nor alternate (below move 9).
        if (moveState > 9 && animIndex != moveAnimIndex[moveState]
                || moveState < 9 && animIndex != moveAnimIndex[moveState]
                && animIndex != moveAnimIndex[moveState + 9]) {
            selectPlayerAnim(moveState, -1);
            animFrame = 0;
            animTick = 0;
        }

        // Frame delay is the move's duration split over the animation's frames: move 19 lasts 500
        // ms, so a 5-frame animation steps every 100 ms. Moves 35 and up step every 500 ms.
        int b0 = moveState / 3;
        int b1 = moveState % 3;
        int delay;
        if (b0 < 8) {
            delay = frameDurations[b0][b1] * 125 / playerAnims[animIndex][0];
        } else if (moveState >= 35) {
            delay = 500;
        } else {
            delay = attackDurations[moveState - 24] * 125 / playerAnims[animIndex][0];
        }

        // Leftover time carries into the next tick.
        int elapsed = deltaTime + animTick;
        int frameAdvance = elapsed / delay;
        animTick = elapsed % delay;

        // Animations stop on their last frame instead of looping.
        for (int i = 0; i < frameAdvance; i++) {
            int next = animFrame + 1;
            if (next >= playerAnims[animIndex][0]) {
                next = animFrame;
                frameAdvance = 0;
                animTick = 0;
            }
            animFrame = next;
        }

        // idle bobbing
        if (animIndex == 0) {
            // The idle bob steps through poses on accumulator: under 250 ms (1, 0), 250–499 (0,
            // −1), 500–749 (0, −2), and at 750 it resets with (−1, −1).
            accumulator += elapsed;
            if (accumulator >= 1000) {
                accumulator = 0;
                offsetX = 1;
                offsetY = 0;
            }
            if (accumulator >= 750) {
                accumulator = 0;
                offsetX = -1;
                offsetY = -1;
                return;
            }
            if (accumulator >= 500) {
                offsetX = 0;
                offsetY = -2;
                return;
            }
            if (accumulator >= 250) {
                offsetX = 0;
                offsetY = -1;
                return;
            }
            offsetX = 1;
            offsetY = 0;
            return;
        }

        // Other animations take x from moveData[moveState][0][animFrame], negated because the
        // player faces left, and y from row 1; moves 18 and 20 keep the previous x.
        try {
            accumulator += elapsed;

            byte[] durations;
            int idx;
            if (b0 < 8) {
                durations = frameDurations[b0];
                idx = b1;
            } else {
                durations = attackDurations;
                idx = moveState - 24;
            }
            // Passing the move's full duration resets accumulator.
            int progress = elapsed * 100 / (durations[idx] * 125);
            if (progress >= 100) {
                accumulator = 0;
            }

            // On its first tick, dodge move 19 adds 2 to balance and ends an opponent stagger.
            if (moveState != 19 && moveState != 18 && moveState != 20) {
                offsetX = -moveData[moveState][0][animFrame];
            } else if (moveState == 19) {
                if (dodgeCount == 0) balance += 2;
                if (enemyMove >= 36) setMove(24, false);
                dodgeCount++;
            }

            // Move 4 against a staggered opponent reaches 12 px further; animateEnemy shifts the
            // opponent to match.
            if (enemyMove >= 36 && moveState == 4) offsetX -= 12;

            offsetY = (short) moveData[moveState][1][animFrame];
        } catch (Exception e) {}
    }

    // ═════════════════════════════════════════════════════════════
    //  enemy sprite animation advance
    // ═════════════════════════════════════════════════════════════

    private void animateEnemy(int deltaTime) {
        // Same frame stepping as animatePlayer with the opponent's tables, except that the stunned
        // move 29 loops back to frame 0.
        if (enemyAnimIndex != moveAnimIndex[enemyMove]) {
            enemyAnimIndex = moveAnimIndex[enemyMove];
            enemyAnimFrame = 0;
        }

        int b0 = enemyMove / 3;
        int b1 = enemyMove % 3;
        int delay;
        if (b0 < 8) {
            delay = blockDurations[styleId][b0][b1] * 125 / enemyAnims[enemyAnimIndex][0];
        } else if (enemyMove >= 35) {
            delay = 500;
        } else {
            delay = counterDurations[styleId][enemyMove - 24] * 125 / enemyAnims[enemyAnimIndex][0];
        }

        int elapsed = deltaTime + enemyAnimTick;
        int frameAdvance = elapsed / delay;
        enemyAnimTick = elapsed % delay;

        for (int i = 0; i < frameAdvance; i++) {
            int next = enemyAnimFrame + 1;
            if (next >= enemyAnims[enemyAnimIndex][0]) {
                next = enemyStunned && enemyMove == 29 ? 0 : enemyAnimFrame;
                frameAdvance = 0;
                enemyAnimTick = 0;
            }
            enemyAnimFrame = next;
        }

        // The opponent's idle bob reads accumulator, which animatePlayer advances and resets, so
        // it follows the player's clock with its own poses.
        if (enemyAnimIndex == 0) {
            if (accumulator >= 750) {
                accumulator = 0;
                enemyOffsetX = 1;
                enemyOffsetY = -1;
            } else if (accumulator >= 500) {
                enemyOffsetX = 0;
                enemyOffsetY = -2;
            } else if (accumulator >= 250) {
                enemyOffsetX = 0;
                enemyOffsetY = -1;
            } else {
                enemyOffsetX = -1;
                enemyOffsetY = 0;
            }
        } else {
            // On its first tick, opponent dodge 19 lowers balance by 2 and ends a player stagger.
            if (enemyMove == 19) {
                if (enemyDodgeCount == 0) balance -= 2;
                if (moveState >= 36) setMove(24, true);
                enemyDodgeCount++;
            }
            enemyOffsetX = (short) moveData[enemyMove][0][enemyAnimFrame];
            enemyOffsetY = (short) moveData[enemyMove][1][enemyAnimFrame];
        }

        // The player's dodge frames shift the opponent by the same moveData x values.
        if (moveState == 19 || moveState == 18 || moveState == 20) {
            enemyOffsetX += moveData[moveState][0][animFrame];
        }
        if (moveState >= 36 && enemyMove == 4) {
            enemyOffsetX += 12;
        }
    }

    // ═════════════════════════════════════════════════════════════
    //  input handling
    // ═════════════════════════════════════════════════════════════

    public final int handleEvent(int type, int keyCode, int rawKeyCode) {
        // Events: 513 press, 514 release, 515 the replay from scrollBy, 273/517 and 274 pause. Key
        // −7 pressed and event 263 are consumed here.
        if (keyCode == -7 && type == 513) return 1;

        switch (type) {
            case 263:
                return 1;

            // During loading, outside arcade or before any arcade win, pausing abandons the bout
            // and returns to screen 6 (10 in arcade); other loading pauses suspend the canvas and
            // open screen 25; a running bout opens screen 19.
            case 273:
            case 517:
                paused = true;
                pendingKey = 0;
                if (moveState == 21) setMove(24, true);
                if (Rocky.loadStep != -1 && (!inArcade || Rocky.arcadeWins == 0)) {
                    boolean b = !inArcade;
                    Rocky.loadStep = -1;
                    Rocky.gameCanvas.finish();
                    releaseAssets();
                    hide();
                    Rocky.engine = null;
                    Rocky.menu = b ? new GameScreen(6)
                               : new GameScreen(10);
                } else if (Rocky.loadStep != -1) {
                    Rocky.gameCanvas.suspend();
                    Rocky.menu = new GameScreen(25);
                } else {
                    Rocky.menu = new GameScreen(19);
                }
                return 1;

            // Pauses into screen 25 while loading or 19 otherwise, without abandoning the bout.
            case 274:
                paused = true;
                pendingKey = 0;
                if (moveState == 21) setMove(24, true);
                if (Rocky.loadStep != -1) {
                    Rocky.gameCanvas.suspend();
                    Rocky.menu = new GameScreen(25);
                    break;
                }
                Rocky.menu = new GameScreen(19);
                break;

            case 513:
                // 513 is a key press. It is remembered in pendingKey so that scrollBy() repeats it
                // each tick as event 515 until the key is released (514). While down or staggered
                // it is not, so that each fresh press counts below.
                if (moveState < 35) this.pendingKey = keyCode;
                // fall through

            case 515:
                // Keys 1/50 start move 0 (move 9 after three chained light hits), 2/52 hold move
                // 21 until release, 5/54 dodge 18, 6/56 move 3, and 8/53 move 6 with a full power
                // bar.
                switch (keyCode) {
                    case 1: case 50:
                        // The scripted bouts disable keys 2 and 5 entirely, and keys 1 and 6 once
                        // the opponent's script has started.
                        if ((Rocky.world == 5 && roundNumber == 2
                                || Rocky.world == 9 && roundNumber == 0)
                                && !inTraining && !inArcade && enemyMoveIndex > 0) {
                            return 1;
                        }
                        if (hitPause > 0) return 1;
                        // pendingKey is not updated from move 35 on, so a fresh press differs from
                        // it: while staggered it adds to rageCount, during a count it takes 100 ms
                        // off the timer.
                        if (moveState >= 36 && pendingKey != keyCode) {
                            if (type == 513) rageCount++;
                            return 1;
                        }
                        if (moveState == 35 && !finalSwing
                                && pendingKey != keyCode) {
                            moveTimer -= 100;
                            return 1;
                        }
                        if (comboCount >= 3) {
                            tryPlayerMove(9, true);
                            break;
                        }
                        tryPlayerMove(0, true);
                        break;

                    // Key 2/52 opens move 21, which updatePlayer turns into 22 or 23 when a punch
                    // arrives.
                    case 2: case 52:
                        if ((Rocky.world == 5 && roundNumber == 2
                                || Rocky.world == 9 && roundNumber == 0)
                                && !inTraining && !inArcade) {
                            return 1;
                        }
                        if (moveState >= 36) {
                            if (type == 513 && pendingKey != keyCode) rageCount++;
                            return 1;
                        }
                        if (moveState == 35 && !finalSwing
                                && pendingKey != keyCode) {
                            moveTimer -= 100;
                            return 1;
                        }
                        tryPlayerMove(21, true);
                        break;

                    case 5: case 54:
                        if ((Rocky.world == 5 && roundNumber == 2
                                || Rocky.world == 9 && roundNumber == 0)
                                && !inTraining && !inArcade) {
                            return 1;
                        }
                        if (moveState >= 36 && pendingKey != keyCode) {
                            if (type == 513) rageCount++;
                            return 1;
                        }
                        if (moveState == 35 && !finalSwing
                                && pendingKey != keyCode) {
                            moveTimer -= 100;
                            return 1;
                        }
                        tryPlayerMove(18, true);
                        break;

                    case 6: case 56:
                        if ((Rocky.world == 5 && roundNumber == 2
                                || Rocky.world == 9 && roundNumber == 0)
                                && !inTraining && !inArcade && enemyMoveIndex > 0) {
                            return 1;
                        }
                        if (moveState >= 36 && pendingKey != keyCode) {
                            if (type == 513) rageCount++;
                            return 1;
                        }
                        if (moveState == 35 && !finalSwing
                                && pendingKey != keyCode) {
                            moveTimer -= 100;
                            return 1;
                        }
                        if (hitPause > 0) return 1;
                        tryPlayerMove(3, true);
                        break;

                    case 8: case 53:
                        if (hitPause > 0) return 1;
                        if (moveState >= 36 && pendingKey != keyCode) {
                            if (type == 513) rageCount++;
                            return 1;
                        }
                        if (moveState == 35 && !finalSwing
                                && pendingKey != keyCode) {
                            moveTimer -= 100;
                            return 1;
                        }
                        // Move 6 needs a full power bar.
                        if (playerBarTarget >= 100) {
                            tryPlayerMove(6, true);
                        }
                        break;

                    default:
                        break;
                }
                break;

            // Release stops the replay and ends a held move 21.
            case 514:
                pendingKey = 0;
                if ((keyCode == 2 || keyCode == 52) && moveState == 21)
                    setMove(24, true);
                return 1;

            default:
                break;
        }
        // Everything not consumed goes to Widget's handling.
        return super.handleEvent(type, keyCode, rawKeyCode);
    }
}
