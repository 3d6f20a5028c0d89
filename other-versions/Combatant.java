// Combatant -- defines all combat attributes and behavior for a single
// warrior participant. Handles damage calculation, spell effect
// application, stat modification, and element-based resistance

/**
 * Represents a combatant in battle with full RPG stat tracking,
 * elemental affinities, buff/debuff management, and spell effect
 * processing including temporary stat modifications and status overrides.
 */
public final class Combatant {
    // Core properties
    public String name;
    public int experience;
    public int tier;
    public int index;       // index in combatantIds
    public int turnCount;
    public boolean dead;
    public boolean isHero;

    // Base attributes
    public int maxHealth;
    public int health;
    public int maxMana;
    public int mana;
    public int level;
    public int attack;
    public int defense;
    public int critChance;
    public int dodgeChance;
    public int instantKillTurns;
    public int evasionBonus;

    // Temporary modifiers (from spells)
    public int tempAttack;
    public int buffAttack;
    public int buffDefense;
    public boolean marked;
    public boolean stunned;

    // Element and resistance properties
    public int elementType;             // element index used for basic attacks
    public boolean[] immunities = new boolean[4];
    public int[] resistances = new int[4];

    // Damage modifiers (percentage)
    public int damageScale;     // multiplier for outgoing damage
    public int damageTakenScale; // multiplier for incoming damage
    public int healingScale;    // multiplier for healing given
    public boolean drainsHealth;
    public boolean drainsMana;

    // Combat state
    public int turnTimer;
    public int comboCount;
    public int actionGauge;
    public boolean lethalHit;
    public int pendingResult;

    // Extended properties
    public boolean invulnerable = false;
    public boolean reviveable = true;

    // Damage-taken percentages per element and their effect modifiers
    public int[] statModifiers = new int[8];
    public int[] baseStats = new int[8];

    // Active effects
    public SpellEffect goodEffects;  // beneficial effects
    public SpellEffect badEffects;   // detrimental effects

    public int[] skillIds;
    public int[] skillLevels;
    public int[] cooldowns;

    public int[] buffIds;
    public int[] debuffIds;

    /**
     * Construct a Combatant with default values.
     * All element damage percentages default to 100%.
     */
    public Combatant() {
        invulnerable = false;
        reviveable = true;

        // Initialize base fields
        name = null;
        experience = 0;
        tier = 0;
        index = 0;
        turnCount = 0;
        dead = false;
        isHero = true;
        maxHealth = 100;
        health = 100;
        maxMana = 100;
        mana = 100;
        level = 1;
        attack = 0;
        defense = 0;
        critChance = 3;
        dodgeChance = 3;
        instantKillTurns = 0;
        evasionBonus = 0;
        tempAttack = 0;
        buffAttack = 0;
        buffDefense = 0;
        marked = false;
        elementType = 6;
        damageScale = 100;
        damageTakenScale = 100;
        healingScale = 100;
        drainsHealth = false;
        drainsMana = false;
        turnTimer = 0;
        comboCount = 0;
        actionGauge = 100;
        lethalHit = false;
        stunned = false;

        // Initialize all stats to 100%
        for (int i = 0; i < 8; i++) {
            baseStats[i] = 100;
            statModifiers[i] = 0;
        }

        // Initialize all immunities and resistances to false/0
        for (int i = 0; i < 4; i++) {
            immunities[i] = false;
        }
        for (int i = 0; i < 4; i++) {
            resistances[i] = 0;
        }

        // Initialize spell effects
        goodEffects = new SpellEffect(0, -1, 0, 0, 0, 0, 0);
        badEffects = new SpellEffect(0, -1, 0, 0, 0, 0, 0);
        goodEffects.clear();
        badEffects.clear();
    }

    /**
     * Execute a basic attack against the target combatant.
     * Calculates damage with variance, applies dodge/crit, and returns
     * the final damage dealt. Returns 10001 if the target dodged.
     *
     * @param target the target combatant to attack
     * @return the damage dealt, or 10001 if dodged
     */
    public final int attack(Combatant target) {
        // Debug logging
        new StringBuffer()
                .append("\tatk:")
                .append(attack + buffAttack)
                .toString();
        new StringBuffer()
                .append("\tatk 1:")
                .append(attack)
                .toString();
        new StringBuffer()
                .append("\tatk 2:")
                .append(buffAttack)
                .toString();
        new StringBuffer()
                .append("\tdef:")
                .append(target.defense)
                .toString();

        // -10000 marks "no drain". An early return after this point leaves it set.
        GameScreen.tempBonus = -10000;
        int baseDamage = 0;

        // Calculate base damage
        if (isHero) {
            baseDamage =
                    GameDataManager.calcMitigatedDamage(attack + buffAttack, 0) *
                            target.defense / 100;
        } else {
            baseDamage =
                    GameDataManager.calcMitigatedDamage(
                            attack + buffAttack,
                            target.defense + target.buffDefense);
        }

        // Apply 10% variance
        int variance = baseDamage * 10 / 100;
        if (variance <= 0) {
            variance = 1;
        }

        baseDamage =
                baseDamage - variance + GameCanvas2.randomBelow(variance * 2);
        baseDamage = GameDataManager.clampInt(baseDamage, 1, 999);
        // The element percentage is baseStats plus statModifiers. For example, 100 + 50 gives
        // 150%. elementType must index the 8-entry arrays.
        int finalDamage =
                baseDamage
                        * (target.baseStats[elementType]
                        + target.statModifiers[elementType])
                        / 100;

        // Check dodge
        int dodgeCheck = GameCanvas2.randomBelow(100);
        // The chance uses this combatant's dodgeChance and evasionBonus plus the level gap. For
        // example, 3 + (12 - 10) + 0 = 5 gives 5%. A sum of 0 or less never dodges.
        if (dodgeCheck < dodgeChance + (target.level - level) + evasionBonus) {
            return 10001;
        }

        // Check critical hit
        int critCheck = GameCanvas2.randomBelow(100);
        if (critCheck < critChance) {
            finalDamage <<= 1; // double damage
        }

        if (0 < instantKillTurns) {
            finalDamage = target.health; // instant kill
            target.lethalHit = true;
        }

        // Apply damage to target
        int appliedDamage;
        // With drainsMana set, the hit reduces the target's mana instead of its health.
        if (drainsMana) {
            appliedDamage = target.takeDamage(finalDamage, false);
        } else {
            appliedDamage = target.takeDamage(finalDamage, true);
        }

        // Apply life/mana drain effect
        if (drainsHealth) {
            // 33% of applied damage is returned to the caster. For example, 90 damage gives
            // tempBonus -29, and subtracting it adds 29 health.
            GameScreen.tempBonus = -(appliedDamage * 33) / 100;
            health -= GameScreen.tempBonus;
            if (health > maxHealth) {
                health = maxHealth;
            }
        } else if (drainsMana) {
            GameScreen.tempBonus = -(appliedDamage * 33) / 100;
            mana -= GameScreen.tempBonus;
            if (mana > maxMana) {
                mana = maxMana;
            }
        }

        // Debug output
        new StringBuffer()
                .append("finalDamage=")
                .append(appliedDamage)
                .toString();

        return appliedDamage;
    }

    /**
     * Deliver a spell to the target. Handles damage spells, buffs,
     * debuffs, healing, mana restores and dispel effects.
     *
     * @param target the target combatant
     * @param spell  the spell to cast
     * @return positive damage dealt, negative healing amount,
     * -1 for dispel effects, 0 if blocked, -10000 if no damage,
     * or 10001 if dodged
     */
    public final int attackWithSpell(Combatant target, SpellEffect spell) {
        // Debug logging
        new StringBuffer()
                .append("\tatk:")
                .append(attack + spell.power)
                .toString();
        new StringBuffer()
                .append("\tatk 1:")
                .append(attack)
                .toString();
        new StringBuffer().append("\tatk 2:").append(spell.power).toString();
        new StringBuffer()
                .append("\tdef:")
                .append(target.defense)
                .toString();

        GameScreen.tempBonus = -10000;

        // Consume mana
        mana -= spell.manaCost;

        // A type 18 good effect blocks harmful spells not of element 6
        if (target.goodEffects.type == 18
                && spell.harmful
                && spell.element != 6) {
            return 0;
        }

        // Types 0, 10, 11 and 21 deal direct damage; all others are effects
        if (spell.type != 0
                && spell.type != 10
                && spell.type != 11
                && spell.type != 21) {
            // Debug
            new StringBuffer()
                    .append("Spell Type: ")
                    .append(spell.type)
                    .append("\n")
                    .toString();

            // Dispel
            if (spell.type == 13) {
                target.dispel(spell.power);
                return -1;
            }

            if (spell.type != 4 && spell.type != 5) {
                // Check status immunities
                if (target.immunities[1] && spell.type == 6) {
                    return 0;
                }
                if (target.immunities[2]
                        && spell.type == 2
                        && spell.element == 3) {
                    return 0;
                }
                if (target.immunities[3] && spell.type == 1) {
                    return 0;
                }

                // Immunity 0 blocks every harmful effect. The three checks above block only
                // specific types.
                if (spell.harmful) {
                    // Bad effect - clear existing bad effects first
                    if (target.immunities[0]) {
                        return 0;
                    }

                    // Only one good and one bad effect exist at a time. A new effect replaces the
                    // old one, after undoing the old one's stat changes.
                    target.clearBadEffects();
                    target.badEffects.copyFrom(spell);
                } else {
                    // Good effect
                    target.clearGoodEffects();
                    target.goodEffects.copyFrom(spell);
                }

                // -10000 is also the value of pendingResult when no damage-over-time effect fires.
                int result = -10000; // default no-damage indicator

                // A type 2 effect is not processed on the turn it is cast. Other effects apply at
                // once, and processEffects also counts down both effect slots.
                if (spell.type != 2) {
                    result = target.processEffects();
                }

                return result;
            }

            int healedAmount = applyRestore(spell, target);
            return -healedAmount; // negative to indicate healing
        }

        // Check dodge
        int dodgeCheck = GameCanvas2.randomBelow(100);
        if (dodgeCheck < dodgeChance + (target.level - level) + evasionBonus) {
            return 10001;
        }

        // Calculate base damage
        int baseDamage;
        if (isHero) {
            baseDamage =
                    GameDataManager.calcMitigatedDamage(
                            attack + buffAttack + tempAttack, 0) *
                            target.defense / 100;
        } else {
            baseDamage =
                    GameDataManager.calcMitigatedDamage(
                            attack + buffAttack + tempAttack,
                            target.defense + target.buffDefense);
        }

        // Spell power adds 10% per point
        baseDamage = baseDamage * (spell.power * 10 + 100) / 100;

        // Apply 10% variance
        int variance = baseDamage * 10 / 100;
        if (variance <= 0) {
            variance = 1;
        }

        baseDamage =
                baseDamage - variance + GameCanvas2.randomBelow(variance * 2);
        baseDamage = GameDataManager.clampInt(baseDamage, 1, 999);
        int finalDamage =
                baseDamage
                        * (target.baseStats[spell.element]
                        + target.statModifiers[spell.element])
                        / 100;

        // Check critical hit
        int critCheck = GameCanvas2.randomBelow(100);
        if (critCheck < critChance) {
            finalDamage <<= 1; // double damage
        }

        // damageScale and damageTakenScale are percentages. For example, 100 damage with 120 and
        // 50 gives 100 * 120 * 50 / 10000 = 60.
        finalDamage = finalDamage * damageScale * target.damageTakenScale / 10000;
        if (spell.type == 21) {
            // Fixed fraction of the target's max health
            finalDamage = target.maxHealth / spell.power;
        }

        // Apply damage to target
        int appliedDamage;
        if (spell.type == 11) {
            appliedDamage = target.takeDamage(finalDamage, false);
        } else {
            appliedDamage = target.takeDamage(finalDamage, true);
        }

        new StringBuffer()
                .append("finalDamage=")
                .append(appliedDamage)
                .toString();

        // Apply life/mana drain effect
        if (spell.type == 10) {
            GameScreen.tempBonus = -(appliedDamage * 33) / 100;
            health -= GameScreen.tempBonus;
            if (health > maxHealth) {
                health = maxHealth;
            }
        } else if (spell.type == 11) {
            GameScreen.tempBonus = -(appliedDamage * 33) / 100;
            mana -= GameScreen.tempBonus;
            if (mana > maxMana) {
                mana = maxMana;
            }
        } else {
            GameScreen.tempBonus = -10000;
        }

        return appliedDamage;
    }

    /**
     * Apply damage to this combatant's health or mana.
     *
     * @param baseDamage    the damage amount
     * @param applyToHealth true to reduce health, false to reduce mana
     * @return the final damage dealt
     */
    private int takeDamage(int baseDamage,
                           boolean applyToHealth) {
        // Clamp damage to safe range
        if (baseDamage > 9999) {
            baseDamage = 9999;
        } else if (baseDamage < -9999) {
            baseDamage = -9999;
        }

        // An invulnerable combatant reports the clamped damage but loses nothing.
        if (invulnerable) {
            return baseDamage;
        }

        // Apply damage
        if (applyToHealth) {
            health -= baseDamage;
        } else {
            mana -= baseDamage;
        }

        // Handle lethal hit
        if (lethalHit) {
            baseDamage = 9999;
            health = 0;
            lethalHit = false;
        }

        // Handle death
        if (health <= 0 && !dead) {
            if (reviveable) {
                health = 0;
                dead = true;
                // Indices 0 and 1 switch to their defeated image, others are removed
                if (index == 0 || index == 1) {
                    GameDataManager.setActorImage(
                            GameScreen.combatantIds[index], tier + 1);
                } else {
                    GameDataManager.despawnActor(
                            GameScreen.combatantIds[index]);
                }
            } else {
                health = 1; // non-reviveable: keep at 1 HP
            }
        } else if (health > maxHealth) {
            health = maxHealth;
        }

        // Clamp mana to valid range
        if (mana < 0) {
            mana = 0;
        } else if (mana > maxMana) {
            mana = maxMana;
        }

        return baseDamage;
    }

    /**
     * Process all active effects: apply good/bad effects, then
     * decrement their turn timers. Clears expired effects.
     *
     * @return a pending damage result from DOT effects,
     * or -10000 if no such effect is active
     */
    public final int processEffects() {
        pendingResult = -10000;

        // Clear expired effects
        if (badEffects.turns <= 0) {
            clearBadEffects();
        }
        if (goodEffects.turns <= 0) {
            clearGoodEffects();
        }

        // Process good spell effects
        new StringBuffer()
                .append("Processing Good Spell Effects ... Type: ")
                .append(goodEffects.type)
                .append("\n")
                .toString();
        applySpellEffect(goodEffects);

        // Process bad spell effects
        new StringBuffer()
                .append("Processing Bad Spell Effects ... Type: ")
                .append(badEffects.type)
                .append("\n")
                .toString();
        applySpellEffect(badEffects);

        // Decrement effect timers
        goodEffects.turns--;
        badEffects.turns--;

        return pendingResult;
    }

    /**
     * Apply a single spell effect to this combatant based on its type.
     * Handles stun, DOT, evasion, stat buffs/debuffs, and revive.
     *
     * @param effect the spell effect to apply
     */
    private void applySpellEffect(SpellEffect effect) {
        // The switch reads a copy because case 17 clears both effect slots while applying.
        SpellEffect effectCopy = new SpellEffect(0, -1, 0, 0, 0, 0, 0);
        effectCopy.copyFrom(effect);

        switch (effectCopy.type) {
            case 1:
                stunned = true;
                return;

            case 2:
                // Damage over time as a share of max health
                int effectDamage =
                        (effectCopy.power * maxHealth) / 100 *
                                (baseStats[effectCopy.element] +
                                        statModifiers[effectCopy.element]) /
                                100;
                pendingResult = takeDamage(effectDamage, true);
                return;

            case 3:
                evasionBonus = effectCopy.power;
                return;

            case 7:
                tempAttack = effectCopy.power;
                return;

            case 12:
                // A positive modifier raises damage taken and is removed by clearBadEffects. A
                // negative one is removed by clearGoodEffects.
                statModifiers[effectCopy.element] = effectCopy.power;
                return;

            case 14:
                // Cases 14 and 15 add on every processing, so a buff lasting N turns adds its
                // power N times until cleared. Cases 3 and 7 overwrite instead.
                buffDefense += effectCopy.power;
                return;

            case 15:
                buffAttack += effectCopy.power;
                return;

            case 16:
                GameScreen.battleEnded = true;
                return;

            case 17:
                // For example, power 50 on maxHealth 200 revives at 100 health.
                health = maxHealth * effectCopy.power / 100;
                dead = false; // clear dead flag
                // Restore alive pose
                GameDataManager.setActorImage(
                        GameScreen.combatantIds[index], tier);
                clearBadEffects();
                clearGoodEffects();
                return;

            case 19:
                // This brings element 6's percentage to 0 while baseStats[6] is unchanged.
                statModifiers[6] = -baseStats[6];
                break;

            case 20:
                // Only element indices 0 to 5 are set; 6 and 7 keep their modifiers.
                for (int i = 0; i < 6; i++) {
                    statModifiers[i] = effectCopy.power;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Clear all negative status effects and reset related state.
     * Resets stun, evasion, negative attack/defense boosts, and removes
     * modifiers that increase damage taken.
     */
    private void clearBadEffects() {
        stunned = false;
        evasionBonus = 0;

        // Only negative buffs are reset here; positive ones survive.
        if (buffAttack < 0) {
            buffAttack = 0;
        }
        if (buffDefense < 0) {
            buffDefense = 0;
        }

        // Remove modifiers that increase damage taken
        for (int i = 0; i < 8; i++) {
            if (statModifiers[i] > 0) {
                statModifiers[i] = 0;
            }
        }

        badEffects.clear();
        new StringBuffer()
                .append("Clearing Bad Spell Effects for warrior ")
                .append(index)
                .append("\n")
                .toString();
    }

    /**
     * Clear all positive status effects and reset related state.
     * Resets temp attack, buff attack/defense, and removes
     * modifiers that reduce damage taken.
     */
    private void clearGoodEffects() {
        // Buffs are reset to 0 even when negative.
        tempAttack = 0;
        buffAttack = 0;
        buffDefense = 0;

        // Remove modifiers that reduce damage taken
        for (int i = 0; i < 8; i++) {
            if (statModifiers[i] < 0) {
                statModifiers[i] = 0;
            }
        }

        goodEffects.clear();
        new StringBuffer()
                .append("Clearing Good Spell Effects for warrior ")
                .append(index)
                .append("\n")
                .toString();
    }

    /**
     * Dispel the bad effect slot by strength: 0 removes type 2 effects,
     * 1 also removes type 3 and type 6 effects, 2 clears all bad effects.
     *
     * @param strength dispel strength (0-2)
     */
    private void dispel(int strength) {
        // Strength 0 and 1 fall through to the type 2 check below. Any value above 2 or below 0
        // removes nothing.
        switch (strength) {
            case 0:
                break;

            case 1:
                if (badEffects.type != 3 && badEffects.type != 6) {
                    break;
                }
                badEffects.clear();
                stunned = false;
                evasionBonus = 0;
                break;

            case 2: // Dispel all - clear all bad effects
                clearBadEffects();
                return;

            default:
                return;
        }

        if (badEffects.type == 2) {
            badEffects.clear();
            return;
        }
    }

    /**
     * Apply a restore effect (heal HP or MP) to a target combatant.
     * Accounts for the caster's healing scale on HP restores.
     *
     * @param spell  the restore spell effect
     * @param target the combatant to restore
     * @return the amount of HP or MP restored
     */
    private int applyRestore(SpellEffect spell, Combatant target) {
        switch (spell.type) {
            case 4:
                // Negative power means fill to maximum. The computed amount is written back into
                // spell.power, so the caller's SpellEffect holds it afterwards.
                if (spell.power < 0) {
                    // Full restore
                    spell.power = target.maxHealth - target.health;
                } else {
                    // Restore scaled by healing scale
                    spell.power = spell.power * healingScale / 100;
                }
                // The amount returned is taken before capping. For example, health 90 of 100 with
                // power 30 returns 30 although 10 is restored.
                target.health += spell.power;
                if (target.health > target.maxHealth) {
                    target.health = target.maxHealth;
                }

                new StringBuffer()
                        .append("Healing: ")
                        .append(spell.power)
                        .append("\n")
                        .toString();
                return spell.power;

            case 5:
                // Mana restores ignore healingScale.
                if (spell.power < 0) {
                    spell.power = target.maxMana - target.mana;
                }
                target.mana += spell.power;
                if (target.mana > target.maxMana) {
                    target.mana = target.maxMana;
                }

                new StringBuffer()
                        .append("Manaing: ")
                        .append(spell.power)
                        .append("\n")
                        .toString();
                return spell.power;
        }

        return 0;
    }
}
