/**
 * A battle combatant: its stats, one active good spell and one active bad spell, and the attack,
 * spell and effect arithmetic between two combatants.
 */
public final class Warrior {

	public int damageType;
	public boolean[] immunities;
	public int hp;
	public int maxHp;
	public int mp;
	public int maxMp;
	public int spellPower;
	public int magicDefense;
	public int healPower;
	public boolean drainsHp;
	public boolean drainsMp;
	public int hpRegen;
	public int manaCost;
	public int mpRegen;
	private boolean ready;
	public int[] spellIds;
	public int[] spellCounts;
	public int[] baseStats;
	private int spellAttackBonus;
	private int attackBonus;
	private int defenseBonus;
	/**
	 * At each index, baseStats plus statMods is the percentage of incoming damage of that type the
	 * warrior takes; 100 is normal and 0 means none.
	 */
	private int[] statMods;
	public boolean stunned;
	public int missBonus;
	public boolean canDie;
	public int enemyId;
	public int imageId;
	public int warriorIndex;
	public int positionMode;
	public String name;
	public boolean dead;
	public boolean isHero;
	public int level;
	public int baseAttack;
	public int defense;
	public int critChance;
	public int missChance;
	public int instantKillChance;
	public boolean isBoss;
	public GameObject goodSpell;
	public GameObject badSpell;
	public int[] healSpells;
	public int[] harmfulSpells;
	public int[] attackSpells;
	public int[] basicSpells;
	private boolean initialized;
	/**
	 * The value applyEffects returns; it stays -10000 unless a type 2 effect dealt damage on that
	 * tick.
	 */
	private int result;

	public Warrior() {
		this.immunities = new boolean[4];
		this.spellCounts = new int[4];
		this.baseStats = new int[8];
		this.statMods = new int[8];
		this.initialized = false;
		this.canDie = true;
		this.name = null;
		this.enemyId = 0;
		this.imageId = 0;
		this.warriorIndex = 0;
		this.positionMode = 0;
		this.dead = false;
		this.isHero = true;
		this.hp = 100;
		this.maxHp = 100;
		this.maxMp = 100;
		this.mp = 100;
		this.level = 1;
		this.baseAttack = 0;
		this.defense = 0;
		this.critChance = 3;
		this.missChance = 3;
		this.instantKillChance = 0;
		this.missBonus = 0;
		this.spellAttackBonus = 0;
		this.attackBonus = 0;
		this.defenseBonus = 0;
		this.isBoss = false;
		this.damageType = 6;
		this.spellPower = 100;
		this.magicDefense = 100;
		this.healPower = 100;
		this.drainsHp = false;
		this.drainsMp = false;
		this.hpRegen = 0;
		this.mpRegen = 0;
		this.manaCost = 100;
		this.ready = false;
		this.stunned = false;
		for (int i = 0; i < 8; ++i) {
			this.baseStats[i] = 100;
			this.statMods[i] = 0;
		}
		for (int i = 0; i < 4; ++i) {
			this.immunities[i] = false;
		}
		for (int i = 0; i < 4; ++i) {
			this.spellCounts[i] = 0;
		}
		// Both slots start reset; everywhere below, kind is read as the spell type.
		this.goodSpell = new GameObject(0, -1, 0, 0, 0, 0, 0);
		this.badSpell = new GameObject(0, -1, 0, 0, 0, 0, 0);
		this.goodSpell.reset();
		this.badSpell.reset();
	}

	/**
	 * Returns 10001 on a miss, otherwise the damage passed to the target after the ±9999 cap.
	 */
	public final int attack(final Warrior warrior) {
		// -10000 means no drain; it is overwritten only when the attacker drains.
		GameScreen.drainAmount = -10000;
		int baseDamage = 0;
		if (this.isHero) {
			// Defense here is a percentage applied to the unmitigated value, not an input to
			// calcMitigation.
			baseDamage = (GameCore.calcMitigation(this.baseAttack + this.attackBonus, 0) * warrior.defense) / 100;
		} else {
			baseDamage = GameCore.calcMitigation(this.baseAttack + this.attackBonus, warrior.defense + warrior.defenseBonus);
		}
		// Spread of about ±10%: baseDamage 50 gives rand 5 and, for a non-negative random value,
		// 45 to 54. Keeping rand at least 1 also keeps the modulus non-zero.
		int rand = (baseDamage * 10) / 100;
		if (rand <= 0) {
			rand = 1;
		}
		// The clamped value is scaled by the target's percentage for damageType, e.g. 40 * (100 -
		// 50) / 100 = 20.
		int damage = GameCore.clampInt(baseDamage - rand + GameCanvas.nextRandom() % (rand << 1), 1, 999) * (warrior.baseStats[this.damageType] + warrior.statMods[this.damageType]) / 100;
		// 10001 signals a miss
		if (GameCanvas.nextRandom() % 100 < this.missChance + (warrior.level - this.level) + this.missBonus) {
			return 10001;
		} else if (GameCanvas.nextRandom() % 100 < this.critChance) {
			damage *= 2;
		}
		int dealt;
		if (this.drainsMp) {
			dealt = warrior.takeDamage(damage, false);
		} else {
			dealt = warrior.takeDamage(damage, true);
		}
		if (this.drainsHp) {
			// A drain returns a third of the damage dealt: 90 dealt gives drainAmount -29 and 29 HP
			// back. drainAmount holds the gain negated.
			GameScreen.drainAmount = -(dealt * 33) / 100;
			this.hp -= GameScreen.drainAmount;
			if (this.hp > this.maxHp) {
				this.hp = this.maxHp;
			}
			if (this.hp < 0) {
				this.hp = 0;
			}
		} else if (this.drainsMp) {
			GameScreen.drainAmount = -(dealt * 33) / 100;
			this.mp -= GameScreen.drainAmount;
			if (this.mp > this.maxMp) {
				this.mp = this.maxMp;
			}
			if (this.mp < 0) {
				this.mp = 0;
			}
		}
		return dealt;
	}

	public final int castSpell(final Warrior warrior, final GameObject gameObject) {
		GameScreen.drainAmount = -10000;
		// Mana is spent before any check, so blocked or missed spells still cost it.
		this.mp -= gameObject.cost;
		// A target whose good spell is type 18 ignores every spell that targets enemies except those with icon 6.
		if (warrior.goodSpell.kind == 18 && gameObject.targetsEnemies && gameObject.icon != 6) {
			return 0;
		}
		// Types 0, 10, 11 and 21 deal damage. Type 10 drains HP, and type 11 hits and drains MP.
		if (gameObject.kind == 0 || gameObject.kind == 10 || gameObject.kind == 11 || gameObject.kind == 21) {
			int damage = 0;
			// 10001 signals a miss
			if (GameCanvas.nextRandom() % 100 < this.missChance + (warrior.level - this.level) + this.missBonus) {
				return 10001;
			} else {
				int baseDamage = 0;
				if (this.isHero) {
					baseDamage = (GameCore.calcMitigation(this.baseAttack + this.attackBonus + this.spellAttackBonus, 0) * warrior.defense) / 100;
				} else {
					baseDamage = GameCore.calcMitigation(this.baseAttack + this.attackBonus + this.spellAttackBonus, warrior.defense + warrior.defenseBonus);
				}
				// Each point of power adds 10%: power 5 gives 150%.
				final int spellDamage = baseDamage * (gameObject.power * 10 + 100) / 100;
				int rand = (spellDamage * 10) / 100;
				if (rand <= 0) {
					rand = 1;
				}
				damage = GameCore.clampInt(spellDamage - rand + GameCanvas.nextRandom() % (rand << 1), 1, 999) * (warrior.baseStats[gameObject.icon] + warrior.statMods[gameObject.icon]) / 100;
				if (GameCanvas.nextRandom() % 100 < this.critChance) {
					damage *= 2;
				}
				// spellPower and magicDefense are percentages; with both at 100 the damage is
				// unchanged.
				damage = damage * this.spellPower * warrior.magicDefense / 10000;
			}
			if (gameObject.kind == 21) {
				// This replaces the computed damage with a fixed share of maxHp, but the miss roll
				// still applies. Power 4 takes a quarter, and power 0 throws ArithmeticException.
				damage = warrior.maxHp / gameObject.power;
			}
			int dealt;
			if (gameObject.kind == 11) {
				dealt = warrior.takeDamage(damage, false);
			} else {
				dealt = warrior.takeDamage(damage, true);
			}
			if (gameObject.kind == 10) {
				GameScreen.drainAmount = -(dealt * 33) / 100;
				this.hp -= GameScreen.drainAmount;
				if (this.hp > this.maxHp) {
					this.hp = this.maxHp;
				}
				if (this.hp < 0) {
					this.hp = 0;
				}
			} else if (gameObject.kind == 11) {
				GameScreen.drainAmount = -(dealt * 33) / 100;
				this.mp -= GameScreen.drainAmount;
				if (this.mp > this.maxMp) {
					this.mp = this.maxMp;
				}
				if (this.mp < 0) {
					this.mp = 0;
				}
			} else {
				// Damage that does not drain resets drainAmount.
				GameScreen.drainAmount = -10000;
			}
			return dealt;
		}
		switch (gameObject.kind) {
		case 13: {
			// cures the target's matching bad effect
			warrior.removeEffect(gameObject.power);
			return -1;
		}
		case 4: {
			// The restored amount is returned negated.
			return -this.applyRestore(gameObject, warrior);
		}
		case 5: {
			return -this.applyRestore(gameObject, warrior);
		}
		default: {
			// Immunity 1 blocks type 6, 2 blocks type 2 with icon 3, 3 blocks type 1, and 0 blocks
			// every spell that targets enemies.
			if (warrior.immunities[1] && gameObject.kind == 6) {
				return 0;
			}
			if (warrior.immunities[2] && gameObject.kind == 2 && gameObject.icon == 3) {
				return 0;
			}
			if (warrior.immunities[3] && gameObject.kind == 1) {
				return 0;
			}
			// Spells that target enemies go into the bad slot and all others into the good slot. Each slot
			// holds one spell, and the old spell's effects are undone before the new copy is
			// stored.
			if (gameObject.targetsEnemies) {
				if (warrior.immunities[0]) {
					return 0;
				}
				warrior.clearBadSpells();
				warrior.badSpell.copyFrom(gameObject);
			} else {
				warrior.clearGoodSpells();
				warrior.goodSpell.copyFrom(gameObject);
			}
			// Type 2 is not applied on cast and returns -10000. Other types take their first tick
			// now, which also uses up one turn of duration.
			return (gameObject.kind != 2) ? warrior.applyEffects() : -10000;
		}
		}
	}

	/**
	 * Clamps damage to ±9999 and returns the clamped value, not the HP actually lost; negative
	 * damage heals.
	 */
	private int takeDamage(int damage, final boolean toHp) {
		if (damage > 9999) {
			damage = 9999;
		} else if (damage < -9999) {
			damage = -9999;
		}
		if (toHp) {
			this.hp -= damage;
		} else {
			this.mp -= damage;
		}
		// Death happens only once, and a warrior with canDie false is held at 1 HP. Indices 0 and
		// 1 have their image set to imageId + 1, while other indices are removed.
		if (this.hp <= 0 && !this.dead) {
			if (this.canDie) {
				this.hp = 0;
				this.dead = true;
				if (this.warriorIndex == 0 || this.warriorIndex == 1) {
					GameCore.setCombatantImage(GameScreen.combatantIds[this.warriorIndex], this.imageId + 1);
				} else {
					GameCore.removeCombatant(GameScreen.combatantIds[this.warriorIndex]);
				}
			} else {
				this.hp = 1;
			}
		} else if (this.hp > this.maxHp) {
			this.hp = this.maxHp;
		}
		if (this.mp < 0) {
			this.mp = 0;
		} else if (this.mp > this.maxMp) {
			this.mp = this.maxMp;
		}
		return damage;
	}

	/**
	 * duration is the number of turns left. Expired slots are cleared first, then the good spell
	 * applies before the bad one, then both lose a turn. A duration of 3 applies three times.
	 */
	public final int applyEffects() {
		this.result = -10000;
		if (this.badSpell.duration <= 0) {
			this.clearBadSpells();
		}
		if (this.goodSpell.duration <= 0) {
			this.clearGoodSpells();
		}
		this.applySpell(this.goodSpell);
		this.applySpell(this.badSpell);
		--this.goodSpell.duration;
		--this.badSpell.duration;
		return this.result;
	}

	/**
	 * Types 3, 7 and 12 set their value, but 14 and 15 add power on every tick, so a 3-turn +5
	 * defense ends at +15.
	 */
	private void applySpell(final GameObject gameObject) {
		final GameObject copy = new GameObject(0, -1, 0, 0, 0, 0, 0);
		copy.copyFrom(gameObject);
		switch (copy.kind) {
		case 1: {
			this.stunned = true;
			break;
		}
		case 2: {
			// Deals a percentage of maxHp scaled by the stat: power 10, maxHp 200 and stat 100
			// give 20.
			this.result = this.takeDamage(copy.power * this.maxHp / 100 * (this.baseStats[copy.icon] + this.statMods[copy.icon]) / 100, true);
			break;
		}
		case 3: {
			this.missBonus = copy.power;
			break;
		}
		case 7: {
			this.spellAttackBonus = copy.power;
			break;
		}
		case 14: {
			this.defenseBonus += copy.power;
			break;
		}
		case 12: {
			this.statMods[copy.icon] = copy.power;
			break;
		}
		case 15: {
			this.attackBonus += copy.power;
			break;
		}
		case 16: {
			GameScreen.battleEnded = true;
			break;
		}
		case 17: {
			// Revive restores power percent of maxHp and clears both slots, including the spell
			// being applied.
			this.hp = this.maxHp * copy.power / 100;
			this.dead = false;
			GameCore.setCombatantImage(GameScreen.combatantIds[this.warriorIndex], this.imageId);
			this.clearBadSpells();
			this.clearGoodSpells();
			break;
		}
		case 20: {
			for (int i = 0; i < 6; ++i) {
				this.statMods[i] = copy.power;
			}
			break;
		}
		case 19: {
			// Sets the index 6 multiplier to zero, so attacks with the default damageType 6 deal
			// 0.
			this.statMods[6] = -this.baseStats[6];
			break;
		}
		}
	}

	/**
	 * Positive statMods raise damage taken and count as bad, while negative ones count as good;
	 * each clear resets only its own sign.
	 */
	private void clearBadSpells() {
		this.stunned = false;
		this.missBonus = 0;
		if (this.attackBonus < 0) {
			this.attackBonus = 0;
		}
		if (this.defenseBonus < 0) {
			this.defenseBonus = 0;
		}
		for (int i = 0; i < 8; ++i) {
			if (this.statMods[i] > 0) {
				this.statMods[i] = 0;
			}
		}
		this.badSpell.reset();
	}

	private void clearGoodSpells() {
		this.spellAttackBonus = 0;
		if (this.attackBonus > 0) {
			this.attackBonus = 0;
		}
		if (this.defenseBonus > 0) {
			this.defenseBonus = 0;
		}
		for (int i = 0; i < 8; ++i) {
			if (this.statMods[i] < 0) {
				this.statMods[i] = 0;
			}
		}
		this.goodSpell.reset();
	}

	/**
	 * cureType 0 cures type 2, 1 cures types 3 and 6, and 2 cures any bad spell; other values do
	 * nothing.
	 */
	private void removeEffect(final int cureType) {
		switch (cureType) {
		case 0: {
			if (this.badSpell.kind == 2) {
				this.badSpell.reset();
				break;
			}
			break;
		}
		case 1: {
			if (this.badSpell.kind != 3 && this.badSpell.kind != 6) {
				break;
			}
			this.badSpell.reset();
			this.stunned = false;
			this.missBonus = 0;
			break;
		}
		case 2: {
			this.clearBadSpells();
			break;
		}
	}
	}

	/**
	 * Overwrites gameObject.power with the computed amount, taken before the max clamp. A negative
	 * power restores to full: hp 30 of 100 gives 70. MP restores ignore healPower.
	 */
	private int applyRestore(final GameObject gameObject, final Warrior warrior) {
		switch (gameObject.kind) {
		case 4: {
			if (gameObject.power < 0) {
				gameObject.power = warrior.maxHp - warrior.hp;
			} else {
				gameObject.power = gameObject.power * this.healPower / 100;
			}
			warrior.hp += gameObject.power;
			if (warrior.hp > warrior.maxHp) {
				warrior.hp = warrior.maxHp;
			}
			return gameObject.power;
		}
		case 5: {
			if (gameObject.power < 0) {
				gameObject.power = warrior.maxMp - warrior.mp;
			}
			warrior.mp += gameObject.power;
			if (warrior.mp > warrior.maxMp) {
				warrior.mp = warrior.maxMp;
			}
			return gameObject.power;
		}
		default: {
			return 0;
		}
		}
	}
}
