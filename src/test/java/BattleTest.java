/*
 * Tests that play battles through Player's key presses and waits, reading the static state of
 * GameScreen, GameCore and GameWorld, and then check Warrior's combat arithmetic directly. Each
 * test first fixes the shared random source with rolls, so hits, flights and drops repeat from run
 * to run. A battle job then runs newGame, encounter (which also records the map's enemy arrays in
 * the shared statics), waitForCommand, and command or pick followed by FIRE, with that order
 * repeated for each hero's turn. The rule tests build bare Warriors with fighter and effects with
 * spell, and compare results against worked numbers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * Jobs 19-25: battles from an encounter on map 2 and from the cave's scripted boss (op 155),
 * driven by the command menu's keys; then the rules they rest on.
 */
public class BattleTest {

    // ------------------------------------------------------------------ helpers

    /** Every draw of GameCanvas.nextRandom returns r, whichever thread draws, so runs repeat. */
    static void rolls(final int r) {
        // The replacement is shared by every later draw until the next rolls call. Only the
        // no-argument nextInt is overridden; Random's other draws still come from its own seed.
        GameCanvas.random = new Random() {
            public int nextInt() {
                // Gives r with its two 16-bit halves swapped; for example, 10 becomes 10 << 16,
                // because 10 >>> 16 is 0.
                return r << 16 | r >>> 16;
            }
        };
    }

    /** The map's enemy parties and levels as the encounter found them. */
    static int[] mapTypes, mapLevels;

    /** Meets the first enemy of map 2; during the battle wipe its party is set to the enemies given. */
    static int encounter(int[] ids, int[] levels) throws Exception {
        // The clones are taken right after the encounter, so a later comparison can tell whether
        // the map's parties were rolled again.
        int e = Player.encounter();
        mapTypes = ((int[]) Player.world("enemyTypes")).clone();
        mapLevels = ((int[]) Player.world("enemyLevels")).clone();
        // These are assignments, not copies, so the battle reads the caller's own arrays.
        GameScreen.enemyIds = ids;
        GameScreen.enemyLevels = levels;
        Player.waitForBattle();
        return e;
    }

    /** Waits for a hero's command menu, or for the battle's end. */
    static void waitForCommand() {
        Player.waitFor(new Player.Condition() {
            public boolean holds() {
                // Holds when the battle screen is gone, so a finished battle ends the wait instead
                // of timing it out.
                return GameScreen.pendingScreen != 1
                        || GameScreen.playerTurn && GameScreen.battleState == 0 && GameScreen.stateTimer == 0;
            }
        }, 20000);
        // One more frame runs after the condition holds and before the caller presses anything.
        Player.frames(1);
    }

    /** Moves the command cursor (0 attack, 1 spell, 2 item, 3 flee) and fires. */
    static void command(int index) {
        // cursorIndex is re-read on every pass, so the loop stops on index however far one press
        // moves the cursor.
        while (GameScreen.cursorIndex != index) {
            Player.press(GameScreen.cursorIndex < index ? Player.RIGHT : Player.LEFT);
        }
        Player.press(Player.FIRE);
    }

    /** Moves a battle panel's cursor to the entry and fires. */
    static void pick(OptionList panel, String label) {
        // The match is on a substring, so "Potion" finds any label that contains it. The counter
        // allows at most lastIndex + 1 presses of DOWN before the test fails with the panel's
        // labels.
        for (int i = 0; panel.labels[panel.selectedIndex].indexOf(label) < 0; i++) {
            if (i > panel.lastIndex) {
                throw new AssertionError("no " + label + " under the cursor of " + Player.labels(panel));
            }
            Player.press(Player.DOWN);
        }
        Player.press(Player.FIRE);
    }

    /** The number the damage digits show for the k-th target. */
    static int shown(int k) {
        int[] d = GameScreen.actionDigits[k];
        // The digits run ones first: {8, 3, 0, 0} shows 38. A first digit of 10001 is passed
        // through whole, the same value attack returns for a miss.
        return d[0] == 10001 ? 10001 : d[0] + 10 * d[1] + 100 * d[2] + 1000 * d[3];
    }

    static Warrior unit(int k) {
        // Indices 0 and 1 are the heroes, and 2 onward are the enemies in the order given to
        // encounter.
        return GameScreen.combatants[k];
    }

    static boolean has(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    static int count(int item) {
        int slot = GameCore.findInventorySlot(item);
        // An item with no inventory slot counts as 0.
        return slot == -1 ? 0 : GameCore.inventoryCounts[slot];
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void encounterOpensTheBattleAndAnAttackDealsTheDigitsShown() throws Exception {
        rolls(10);
        Player.newGame();
        // A level-2 slime (id 0) and a level-1 enemy of id 4, which become units 2 and 3.
        encounter(new int[] {0, 4}, new int[] {2, 1});
        assertEquals(GameWorld.battleMapId, GameWorld.currentMapId);
        assertEquals(5, unit(0).imageId);
        assertEquals(23, unit(1).imageId);
        assertEquals(GameCore.statValues[6], unit(0).maxHp);
        assertEquals(GameCore.getAttackRating(0), unit(0).baseAttack);
        // Slime at level 2: hp 2*1*10, attack 2*100+5; the higher level acts first, then the heroes
        assertEquals("Lvl 2 Slime", unit(2).name);
        assertEquals(20, unit(2).maxHp);
        assertEquals(205, unit(2).baseAttack);
        assertEquals(2, GameScreen.turnOrder[0]);
        assertEquals(3, GameScreen.turnOrder[3]);   // at equal levels the heroes come first
        assertEquals("Fire|", Player.labels(GameScreen.panels[0]));
        assertEquals("Potion|Ether|", Player.labels(GameScreen.itemPanel));
        waitForCommand();
        int hp = unit(2).hp;
        command(0);
        // The attack's target starts on the first enemy.
        assertEquals(2, GameScreen.targetQueue[0]);
        Player.press(Player.FIRE);
        Player.waitFor(new Player.Condition() {
            public boolean holds() {
                return GameScreen.actionTargets[0] == 2;
            }
        }, 5000);
        // Two more frames pass after the target is set before the digits are read.
        Player.frames(2);
        assertTrue(shown(0) > 0);
        // The enemy lost exactly the amount the digits show.
        assertEquals(hp - shown(0), unit(2).hp);
    }

    @Test
    public void scriptedBossBattleCannotBeFled() {
        rolls(0);   // a flight would succeed but for the boss
        Player.newGame();
        // The hero is placed on map 47 at the boss's position, and FIRE starts the scripted
        // battle.
        Player.toMap(47, 12, 5);
        Player.press(Player.FIRE);
        Player.waitForBattle();
        assertTrue(GameScreen.bossPresent);
        assertEquals("Golem", unit(2).name);
        assertEquals(5, unit(2).level);
        assertTrue(unit(2).immunities[1] && unit(2).immunities[3]);
        waitForCommand();
        command(3);
        Player.frames(2);
        // After the flight command, no end reason is set and the battle screen stays pending.
        assertEquals(0, GameScreen.endReason);
        assertEquals(1, GameScreen.pendingScreen);
    }

    @Test
    public void fleeSucceedsUpTo74AndLeavesTheEnemyOnTheMap() throws Exception {
        rolls(75);
        Player.newGame();
        int e = encounter(new int[] {0}, new int[] {1});
        waitForCommand();
        // A roll of 75 makes the first hero's flight fail, so the turn moves on to the second
        // hero.
        command(3);
        waitForCommand();
        assertEquals(1, GameScreen.activeIndex);
        // A roll of 74 succeeds, which makes 74 the highest roll that still flees.
        rolls(74);
        command(3);
        Player.waitForMap(2);
        assertTrue(((int[]) Player.world("enemySprite"))[e] != -1);
        assertArrayEquals(mapTypes, (int[]) Player.world("enemyTypes"));   // not rolled again
        assertArrayEquals(mapLevels, (int[]) Player.world("enemyLevels"));
        // After fleeing, the hero is left with a spell of invulnerability.
        assertTrue((Integer) Player.world("invulnerableTicks") > 0);
    }

    @Test
    public void spellCostsScaledMpAndReviveNeedsADeadAlly() throws Exception {
        rolls(10);
        Player.newGame();
        GameCore.addHeroSpell(0, 5);    // Blaze and Raise, as script 1 grants them at levels 3 and 2
        GameCore.addHeroSpell(1, 14);
        encounter(new int[] {0, 0}, new int[] {2, 2});
        waitForCommand();
        unit(0).manaCost = 50;         // manaCost 50 %
        command(1);
        assertFalse(GameScreen.panels[0].hidden);
        pick(GameScreen.panels[0], "Blaze");
        assertEquals(2, GameScreen.targetQueue[0]);
        assertEquals(3, GameScreen.targetQueue[1]);
        Player.press(Player.FIRE);
        waitForCommand();
        // Blaze's cost of 8, halved by manaCost, is 4, taken from hero A's 24 MP to leave 20.
        assertEquals(24 - 8 * 50 / 100, unit(0).mp);
        assertTrue(unit(2).hp < unit(2).maxHp && unit(3).hp < unit(3).maxHp);
        // Raise is refused while both heroes stand
        command(1);
        pick(GameScreen.panels[1], "Raise");
        // The refusal shows as battleState 22, and hero B's MP stays at 45.
        assertEquals(22, GameScreen.battleState);
        assertEquals(45, unit(1).mp);
        unit(0).hp = 1;
        while (!unit(0).dead) {
            // The loop repeats because a miss returns 10001 and leaves hp at 1.
            unit(3).attack(unit(0));
        }
        // A downed hero's sprite becomes 6.
        assertEquals(6, GameCore.combatSpellId[GameScreen.combatantIds[0]]);
        Player.press(Player.FIRE);
        // With hero A down, Raise now has a target: hero A at index 0.
        assertEquals(0, GameScreen.targetQueue[0]);
        Player.press(Player.FIRE);
        Player.waitFor(new Player.Condition() {
            public boolean holds() {
                return !unit(0).dead;
            }
        }, 5000);
        // Raise brings the hero back at half of max HP, puts back sprite 5, and costs hero B 10 MP
        // (45 to 35).
        assertEquals(unit(0).maxHp / 2, unit(0).hp);
        assertEquals(5, GameCore.combatSpellId[GameScreen.combatantIds[0]]);
        assertEquals(35, unit(1).mp);
    }

    @Test
    public void itemCastsItsSpellFreeAndIsUsedUp() throws Exception {
        rolls(10);
        Player.newGame();
        encounter(new int[] {0}, new int[] {1});
        waitForCommand();
        unit(0).hp = 20;
        command(2);
        pick(GameScreen.itemPanel, "Potion");
        assertEquals(0, GameScreen.targetQueue[0]);
        Player.press(Player.FIRE);
        waitForCommand();
        // The Potion heals 50, from 20 to 70, and leaves MP at 24, so the item's spell costs
        // nothing.
        assertEquals(70, unit(0).hp);
        assertEquals(24, unit(0).mp);
        // One Potion is spent and two remain.
        assertEquals(2, count(1));
        unit(1).mp = 10;
        command(2);
        pick(GameScreen.itemPanel, "Ether");
        // The Ether's target starts on hero B, whose MP was set low.
        assertEquals(1, GameScreen.targetQueue[0]);
        Player.press(Player.FIRE);
        waitForCommand();
        // Ether restores 30 MP, from 10 to 40, and since it was the only one, its row leaves the
        // item panel.
        assertEquals(40, unit(1).mp);
        assertEquals(0, count(2));
        assertEquals("Potion|", Player.labels(GameScreen.itemPanel));
    }

    @Test
    public void enemiesHealAHurtAllyAndFallBackToSpellOne() throws Exception {
        // rolls: the heroes' flight fails (76 > 74), the wisp takes its second choice: heal
        rolls(76);
        Player.newGame();
        encounter(new int[] {0, 4}, new int[] {1, 1});
        // The slime is left at 1 HP so the wisp, unit 3, has an ally to heal.
        unit(2).hp = 1;
        for (int hero = 0; hero < 2; hero++) {
            waitForCommand();
            command(3);
        }
        waitForCommand();
        assertEquals(unit(2).maxHp, unit(2).hp);
        // The heal cost the wisp 3 MP.
        assertEquals(unit(3).maxMp - 3, unit(3).mp);
        // with no spell of its own, the wisp strikes with spell 1
        unit(3).spellIds = new int[0];
        command(3);
        waitForCommand();
        command(3);
        Player.waitFor(new Player.Condition() {
            public boolean holds() {
                // The wait ends when the wisp's turn reaches state 14, where its chosen operation
                // can be read.
                return GameScreen.activeIndex == 3 && GameScreen.battleState == 14;
            }
        }, 10000);
        assertEquals("Strike", GameScreen.defaultOp.name);
    }

    @Test
    public void poisonTicksSleepSkipsATurnAndBothShowTheirIcons() throws Exception {
        // rolls: flights fail; the goblin poisons hero A, then the bat puts hero B to sleep
        rolls(79);
        Player.newGame();
        // The Life Ring is added to the inventory and then equipped on hero A.
        GameCore.addInventoryItem(13);
        GameCore.equipItem(0, 13, false);   // Life Ring: 10 % HP back at each turn's start
        encounter(new int[] {2, 1}, new int[] {1, 1});
        waitForCommand();
        unit(0).hp = 50;
        command(3);
        waitForCommand();
        command(3);
        waitForCommand();
        assertEquals(0, GameScreen.activeIndex);
        assertEquals(2, unit(0).badSpell.kind);
        assertEquals(1, unit(1).badSpell.kind);
        // The icons are indexed by combatant plus 5: 1591 for hero A's poison and 1594 for hero
        // B's sleep.
        assertEquals(1591, GameScreen.statusIcon1[0 + 5]);
        assertEquals(1594, GameScreen.statusIcon1[1 + 5]);
        // this turn began with the regeneration, 50 + 5, then the poison's first tick: 5 % of 70
        assertEquals(3, shown(0));
        assertEquals(52, unit(0).hp);
        command(3);
        Player.waitFor(new Player.Condition() {
            public boolean holds() {
                return GameScreen.activeIndex != 0 && GameScreen.battleState == 11;
            }
        }, 10000);
        // The next turn after hero A went to someone past index 1, so sleeping hero B was skipped.
        assertTrue(GameScreen.activeIndex > 1);
        assertTrue(unit(1).stunned);
    }

    @Test
    public void victoryPaysRewardsLevelsUpAndRemovesTheEnemy() throws Exception {
        rolls(10);   // hits without criticals; both drops (20 % and 30 %) fall
        Player.newGame();
        // Both heroes start with 300 experience, 20 short of the 320 that leaves level 1.
        GameCore.statValues[2] = 300;
        GameCore.statValues[3] = 300;
        int e = encounter(new int[] {0}, new int[] {1});
        // At 1 HP, the slime falls to the first hit.
        unit(2).hp = 1;
        GameScreen.goldMultiplier = 200;   // as equipment of effects 28 and 29 sets them
        GameScreen.expMultiplier = 150;
        waitForCommand();
        command(0);
        Player.press(Player.FIRE);
        Player.waitFor(new Player.Condition() {
            public boolean holds() {
                return GameScreen.battleState == 17 && has(GameCore.combatSpellId, 424);
            }
        }, 5000);
        Player.waitFor(new Player.Condition() {
            public boolean holds() {
                return GameWorld.loadingMode == 2 && GameWorld.currentMapId == 2;
            }
        }, 20000);
        // slime at level 1: gold 1 * (5 + 10), exp 1 * 6 * 10, then the difficulty's factor
        int exp = 60 * 150 / 100 * new int[] {50, 100, 110, 130}[GameScreen.difficulty] / 100;
        // The slime's 15 gold, doubled by the 200 % multiplier, is added to 500.
        assertEquals(500 + 15 * 2, GameCore.goldAmount[0]);
        assertEquals(300 + exp, GameCore.statValues[2]);
        // Hero A reaches level 2 and gains spell 14.
        assertEquals(2, GameCore.statValues[0]);
        assertEquals(85, GameCore.statValues[4]);
        assertEquals(0x10 | 1 | 0x20 | 2 | 8, GameWorld.resultFlags);
        assertTrue(has(GameCore.heroSpells, 14));
        // The two drops are items 1 and 5.
        assertEquals(1, GameWorld.rewardItems[0]);
        assertEquals(5, GameWorld.rewardItems[1]);
        // The results stay on screen for 40 frames, then FIRE returns to map 2.
        Player.frames(40);
        Player.press(Player.FIRE);
        Player.waitForMap(2);
        // A won battle removes the enemy's sprite from the map.
        assertEquals(-1, ((int[]) Player.world("enemySprite"))[e]);
    }

    @Test
    public void poisonKillingTheLastEnemyOnItsTurnStillWins() throws Exception {
        rolls(76);   // the heroes' flights fail
        Player.newGame();
        encounter(new int[] {0}, new int[] {1});
        waitForCommand();
        // Hero A poisons the slime directly (10 % for 3 turns), and at 1 HP the slime dies of its
        // own poison tick.
        unit(0).castSpell(unit(2), spell(2, 3, 10, 0, 3, true));
        unit(2).hp = 1;
        command(3);
        waitForCommand();
        command(3);
        // The test passes only if the battle still ends with the return to map 2.
        Player.waitFor(new Player.Condition() {
            public boolean holds() {
                return GameWorld.loadingMode == 2 && GameWorld.currentMapId == 2;
            }
        }, 20000);
    }

    @Test
    public void defeatReturnsToTheTitleAndItsMenu() throws Exception {
        // A roll of 80 makes flights fail and lets the slime hit.
        rolls(80);   // flights fail, the slime hits
        Player.newGame();
        encounter(new int[] {0}, new int[] {1});
        waitForCommand();
        unit(0).hp = 1;
        unit(1).hp = 1;
        command(3);
        waitForCommand();
        command(3);
        Player.waitFor(new Player.Condition() {
            public boolean holds() {
                // The wait ends when hero A falls or the battle screen is left.
                return GameScreen.pendingScreen != 1 || unit(0).dead;
            }
        }, 10000);
        assertEquals(6, GameCore.combatSpellId[GameScreen.combatantIds[0]]);
        waitForCommand();
        command(3);
        Player.waitFor(new Player.Condition() {
            public boolean holds() {
                // After hero B falls too, the game must reach screen 4, intro state 8, with a menu
                // that offers "New game".
                return GameScreen.pendingScreen == 4 && GameScreen.introState == 8
                        && GameCanvas.menus[GameCanvas.activeMenu] != null
                        && Player.labels(GameCanvas.menus[GameCanvas.activeMenu]).contains("New game");
            }
        }, 60000);
    }

    // ------------------------------------------------------------------ rules

    static Warrior fighter() {
        Warrior w = new Warrior();
        // These values give the 40 of mitigation, and the 38 after the spread, used throughout the
        // rule tests.
        w.baseAttack = 1001;
        w.defense = 100;
        w.hp = w.maxHp = w.mp = w.maxMp = 1000;
        return w;
    }

    static GameObject spell(int kind, int element, int power, int cost, int turns, boolean harmful) {
        GameObject s = new GameObject(0, -1, 0, 0, 0, 0, 0);
        s.kind = kind;
        // The element is carried in icon.
        s.icon = element;
        s.power = power;
        s.cost = cost;
        s.duration = turns;
        s.targetsEnemies = harmful;
        return s;
    }

    @Test
    public void attackDamageMissesCriticalsAndDrains() {
        Player.start();
        Player.toMainMenu();
        rolls(10);
        Warrior hero = fighter();
        Warrior foe = fighter();
        foe.isHero = false;
        // a hero's hit: calcMitigation(1001, 0) = 40 at the foe's 100 % defence; spread 4: 40 - 4 + 10 % 8
        assertEquals(38, hero.attack(foe));
        assertEquals(1000 - 38, foe.hp);
        foe.baseStats[6] = 50;   // the weapon's element, 6, at half
        assertEquals(19, hero.attack(foe));
        hero.critChance = 11;
        // A critical doubles the halved hit: 19 * 2 = 38.
        assertEquals(38, hero.attack(foe));
        foe.level = 9;            // miss chance 3 + the level gap 8 = 11 > 10
        assertEquals(10001, hero.attack(foe));
        foe.level = 1;
        hero.critChance = 0;
        foe.baseStats[6] = 100;
        hero.drainsHp = true;
        hero.hp = 500;
        assertEquals(38, hero.attack(foe));
        // Draining returns 33 % of the damage: 38 * 33 / 100 = 12, so HP goes to 512.
        assertEquals(500 + 38 * 33 / 100, hero.hp);
        hero.drainsHp = false;
        hero.drainsMp = true;
        hero.mp = 500;
        int mp = foe.mp;
        assertEquals(38, hero.attack(foe));
        // The MP drain takes the whole 38 from the foe but gives back only 12.
        assertEquals(mp - 38, foe.mp);
        assertEquals(500 + 38 * 33 / 100, hero.mp);
        // an enemy's hit is mitigated by the defence: calcMitigation(1001, 1501) = (1001 - 490) / 25
        hero.defense = 1501;
        assertEquals(20 - 2 + 10 % 4, foe.attack(hero));
    }

    @Test
    public void spellDamageByElementHealsAndRestoresMp() {
        Player.start();
        Player.toMainMenu();
        rolls(10);
        Warrior mage = fighter();
        Warrior foe = fighter();
        // 40 at 100 % defence, power 30 -> 400 %: 160; spread 16: 160 - 16 + 10 % 32
        assertEquals(154, mage.castSpell(foe, spell(0, 1, 30, 4, 0, true)));
        assertEquals(1000 - 4, mage.mp);
        foe.baseStats[1] = 50;
        // The foe takes element 1 at 50 %, so 154 halves to 77.
        assertEquals(77, mage.castSpell(foe, spell(0, 1, 30, 4, 0, true)));
        // Element 2 is unaffected.
        assertEquals(154, mage.castSpell(foe, spell(0, 2, 30, 4, 0, true)));
        mage.spellPower = 150;
        foe.magicDefense = 75;
        // 154 * 150 * 75 / 10000 = 173, with spellPower and magicDefense applied as percentages.
        assertEquals(154 * 150 * 75 / 10000, mage.castSpell(foe, spell(0, 2, 30, 4, 0, true)));
        Warrior ally = fighter();
        ally.hp = 100;
        ally.mp = 100;
        mage.healPower = 150;
        // A heal returns a negative amount: power 40 at healPower 150 % is 60, taking HP from 100
        // to 160.
        assertEquals(-60, mage.castSpell(ally, spell(4, 4, 40, 5, 0, false)));
        assertEquals(160, ally.hp);
        // Power -1 heals up to max HP, 840 here.
        assertEquals(-840, mage.castSpell(ally, spell(4, 4, -1, 0, 0, false)));
        assertEquals(1000, ally.hp);
        // The MP restore is not scaled by healPower: 30 at 150 % is still 30.
        assertEquals(-30, mage.castSpell(ally, spell(5, 4, 30, 0, 0, false)));
        assertEquals(130, ally.mp);
    }

    @Test
    public void immunitiesAndTheShieldBlockSpells() {
        Player.start();
        Player.toMainMenu();
        rolls(10);
        Warrior caster = fighter();
        Warrior w = fighter();
        w.immunities[2] = true;
        // Each immunity blocks one kind: 2 blocks poison (kind 2), 3 blocks sleep (kind 1), 1
        // blocks kind 6, and 0 blocks kind 3. A blocked spell returns 0 and leaves the bad slot
        // empty.
        assertEquals(0, caster.castSpell(w, spell(2, 3, 10, 0, 3, true)));
        w.immunities[3] = true;
        assertEquals(0, caster.castSpell(w, spell(1, 6, 0, 0, 2, true)));
        w.immunities[1] = true;
        assertEquals(0, caster.castSpell(w, spell(6, 5, 0, 0, 2, true)));
        assertEquals(-1, w.badSpell.kind);
        w.immunities[0] = true;
        assertEquals(0, caster.castSpell(w, spell(3, 5, 20, 0, 5, true)));
        assertEquals(-1, w.badSpell.kind);
        // a shield (type 18) in the good slot stops harmful spells but those of element 6
        Warrior guarded = fighter();
        // Spell 18 is cast as a helpful effect with no cost.
        caster.castSpell(guarded, spell(18, 4, 0, 0, 3, false));
        assertEquals(0, caster.castSpell(guarded, spell(0, 1, 30, 0, 0, true)));
        assertEquals(1000, guarded.hp);
        // The shield lets element 6 through.
        assertTrue(caster.castSpell(guarded, spell(0, 6, 30, 0, 0, true)) > 0);
    }

    @Test
    public void effectSlotsTickReplaceAndExpire() {
        Player.start();
        Player.toMainMenu();
        rolls(10);
        Warrior caster = fighter();
        Warrior w = fighter();
        // poison: no tick on the cast, then 10 % of max HP at each of its 3 turns
        assertEquals(-10000, caster.castSpell(w, spell(2, 3, 10, 0, 3, true)));
        for (int turn = 0; turn < 3; turn++) {
            assertEquals(100, w.applyEffects());
        }
        // The fourth call finds nothing left and returns -10000, the same value the cast returned,
        // and the slot is empty; 1000 - 3 * 100 = 700.
        assertEquals(-10000, w.applyEffects());
        assertEquals(-1, w.badSpell.kind);
        assertEquals(700, w.hp);
        // sleep takes the one bad slot from the poison; its cast is the first of its 2 turns
        caster.castSpell(w, spell(2, 3, 10, 0, 3, true));
        caster.castSpell(w, spell(1, 6, 0, 0, 2, true));
        assertEquals(1, w.badSpell.kind);
        assertTrue(w.stunned);
        w.applyEffects();
        // The first tick keeps the sleeper stunned, and the second ends it.
        assertTrue(w.stunned);
        w.applyEffects();
        assertFalse(w.stunned);
        assertEquals(700, w.hp);
        // a cure of strength 0 takes away poison only; strength 2 any bad effect
        caster.castSpell(w, spell(2, 3, 10, 0, 3, true));
        caster.castSpell(w, spell(13, 4, 1, 0, 0, false));
        // Strength 1 leaves the poison in place.
        assertEquals(2, w.badSpell.kind);
        caster.castSpell(w, spell(13, 4, 0, 0, 0, false));
        assertEquals(-1, w.badSpell.kind);
        // a good effect: fire taken at -50 % for its 2 turns
        caster.castSpell(w, spell(12, 1, -50, 0, 2, false));
        // -50 % halves 154 to 77, and after two ticks the effect expires and the full 154 returns.
        assertEquals(77, caster.castSpell(w, spell(0, 1, 30, 0, 0, true)));
        w.applyEffects();
        w.applyEffects();
        assertEquals(154, caster.castSpell(w, spell(0, 1, 30, 0, 0, true)));
        // a bad attack effect of -300 stacks on each tick, though no good effect is held
        Warrior weak = fighter();
        caster.castSpell(weak, spell(15, 5, -300, 0, 3, true));
        weak.applyEffects();
        Warrior plain = fighter();
        plain.baseAttack = 1001 - 600;
        // 600 is twice 300: once on the cast and once on the single tick.
        assertEquals(plain.attack(fighter()), weak.attack(fighter()));
    }

    @Test
    public void experienceToLeaveLevelNIs160NTimesNPlus1() {
        Player.start();
        Player.toMainMenu();
        GameCore.statValues[1] = 1;
        GameCore.statValues[3] = 0;
        // Leaving level 1 needs 160 * 1 * 2 = 320.
        assertEquals(320, GameCore.getExpNeeded(1));
        assertFalse(GameCore.addLevelXp(1, 319));
        // 1920 leaves level 3 as well: level 4, HP and MP refilled at 36 + 12 * 4 and 40 + 5 * 4
        assertTrue(GameCore.addLevelXp(1, 1920 - 319));
        assertEquals(4, GameCore.statValues[1]);
        assertEquals(84, GameCore.statValues[5]);
        assertEquals(60, GameCore.statValues[9]);
        assertEquals(160 * 4 * 5, GameCore.getExpNeeded(1));
        GameCore.statValues[1] = 99;
        // At level 99, no experience is added, so the total stays 1920.
        assertFalse(GameCore.addLevelXp(1, 1000000));
        assertEquals(1920, GameCore.statValues[3]);
    }
}
