/*
 * Reads a consumable item or skill record from a stream and applies its effects to actors in
 * battle. The effects live in a 29-slot stats array. load reads a different field layout for each
 * type code. For type 12 it also builds a description from the values it read. Item.apply calls
 * applyCost on the user, then applyEffect on each target. applyEffect and buildPopups both call
 * computeDamage, so the number shown and the damage applied come from the same calculation.
 */
package app.skill;

import app.screen.BattleScreen;

import ui.util.RandomUtil;
import game.sprite.Actor;
import game.sprite.GameState;
import game.sprite.ImageSprite;
import game.sprite.Sprite;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ConsumableItem extends Item {

	/**
	 * The initializer block runs before the constructor body. Slots 8 to 10 therefore stay at 100
	 * unless the type 12 branch of load overwrites them. buildPopups and applyEffect test for 100
	 * to skip the attack, magic defense and defense modifiers.
	 */
	public short[] stats = new short[29];{	
	// 100 表示不修改
	stats[8] = 100;
	stats[9] = 100;
	stats[10] = 100;
	
	};
		public ConsumableItem(byte type) {
		super(type);
	}

	/**
	 * A read error is caught and printed, so a partly read record keeps whatever fields were
	 * filled before the failure.
	 */
	public final void load(DataInputStream in) {

		try {
			switch (type) {
			case 1:
				// 药品
				super.readBase(in);
				// 状态
				stats[18] = in.readShort();
				// 作用对象
				targetType = in.readByte();
				// HP恢复
				stats[2] = in.readShort();
				// HP百分比恢复
				stats[5] = in.readByte();
				// SP恢复
				stats[3] = in.readShort();
				// SP百分比恢复
				stats[6] = in.readByte();
				// 体力恢复
				stats[4] = in.readShort();
				// applyEffect adds this byte directly to stat 6, the same way as stats[4], not as
				// a percentage of a maximum.
				stats[7] = in.readByte();

				// Slot 26 is the status chance that applyEffect compares against
				// RandomUtil.random(100).
				stats[26] = 100;

				break;
			case 5:

				super.readBase(in);

				targetType = in.readByte();
				
				// 攻击力
				stats[19] = in.readShort();

				// Type 5 records carry no range byte, so the range is fixed here.
				range = 1;

				// 状态
				stats[18] = in.readByte();
				stats[21] = in.readByte();

				stats[26] = 80;

				break;
			case 12:
			{
				super.readBase(in);
				range = in.readByte();
				targetType = in.readByte();
				stats[24] = in.readByte();

				// 攻击、魔防、防御的百分比修正
				stats[8] = RandomUtil.toShort(in.readByte());
				stats[9] = RandomUtil.toShort(in.readByte());
				stats[10] = RandomUtil.toShort(in.readByte());

				// 属性
				stats[20] = in.readByte();
				// 攻击力
				stats[19] = in.readShort();
				// 状态附加
				stats[18] = in.readShort();
				stats[21] = in.readByte();
				// 状态附加几率
				stats[26] = in.readByte();

				// HP恢复
				stats[2] = in.readShort();
				// HP百分比恢复
				stats[5] = in.readByte();

				stats[22] = in.readShort();
				stats[27] = in.readByte();

				// 魔力消耗
				stats[0] = in.readShort();
				stats[25] = in.readByte();
				stats[28] = in.readByte();

				// 行动力消耗
				stats[1] = in.readShort();

				// This runs last because the description reads slots 0 to 4, 19 and 20, which must
				// be loaded first.
				generateActorSkillDescription();

				break;
			}
			case 14:
				
				super.readBase(in);

				targetType = in.readByte(); // 目标类型
				
				stats[19] = in.readShort();
				
				stats[22] = in.readShort();
				stats[23] = in.readByte();
				stats[25] = in.readByte();
				stats[18] = in.readByte();
				stats[21] = in.readByte();
				
				stats[26] = in.readByte();
				
				// 行动力消耗
				stats[1] = in.readByte();
				
				range = in.readByte();
				
				break;
			case 15:
				// 任务道具

				super.readBase(in);

				break;
			default:
				{
					// An unknown type reads nothing, so the rest of this record is left in the
					// stream.
					System.out.println("unknown type == " + type);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			System.out.println("加载物品出错!");

		}
	}

	/**
	 * Returns null when the target is null or no case matches; otherwise it returns one sprite, or
	 * two for a stat modifier. The else-if order sets the priority: damage, flat HP, percent HP,
	 * percent SP, flat stamina, flat SP, status, then the modifiers. Numbers are centred on x by
	 * subtracting digits × (image width / 10) / 2; for example, 3 digits on a 100-pixel-wide strip
	 * shift left by 15.
	 */
	public final Sprite[] buildPopups( Actor source, Actor target ) 
	{

		if ( target == null )
		{
			return null;
		}
		
		Sprite[] popups = null;		

		Sprite _effectSpriteSource = null;

		int x = target.px ;

		int y = target.py - target.height / 2 ;

		// 显示攻击力
		if ( computeDamage( source, target ) != 0 )
		{
			// Negative results are damage and use numrImage; other results use numgImage. Only the
			// magnitude is drawn.
			int attackPower = computeDamage( source, target );

			Image image = null;

			if ( attackPower < 0 )
			{
				image = GameState.numrImage;
			}
			else 
			{
				image = GameState.numgImage;
			}
			
			_effectSpriteSource = ImageSprite.createNumber( Math.abs( attackPower ), x
					- String.valueOf( Math.abs( attackPower ) ).length() * image.getWidth() / 10 / 2, y, image );

			popups = new Sprite[1] ;

		}
		else if ( stats[2] != 0 )
		{
			_effectSpriteSource = ImageSprite.createNumber(
					stats[2], x - String.valueOf( stats[2]
					).length( )* GameState.numgImage.getWidth( ) / 10 / 2, y,
					GameState.numgImage);

			popups = new Sprite[1];
		}
		else if ( stats[5] != 0 )
		{
			_effectSpriteSource = ImageSprite.createNumber( target.getMaxHp() * stats[5] / 100, x
					- String.valueOf( target.getMaxHp() * stats[5] / 100 ).length() * GameState.numgImage.getWidth()
					/ 10 / 2, y, GameState.numgImage );

			popups = new Sprite[1];
		}
		else if ( stats[6] != 0 )
		{
			_effectSpriteSource = ImageSprite.createNumber( target.getMaxMp() * stats[6] / 100, x
					- String.valueOf( target.getMaxMp() * stats[6] / 100 ).length() * GameState.numgImage.getWidth()
					/ 10 / 2, y, GameState.numgImage );

			popups = new Sprite[1];
		}
		else if ( stats[4] != 0 )
		{
			_effectSpriteSource = ImageSprite.createNumber( stats[4], x
					- String.valueOf( stats[4] ).length() * GameState.numgImage.getWidth() / 10 / 2, y,
					GameState.numgImage );

			popups = new Sprite[1];
		}
		else if ( stats[3] != 0 )
		{
			_effectSpriteSource = ImageSprite.createNumber( stats[3], x
					- String.valueOf( stats[3] ).length() * GameState.numgImage.getWidth() / 10 / 2, y,
					GameState.numgImage );

			popups = new Sprite[1];
		}
		else if ( stats[18] > 0 )
		{
			// 状态图标条共6帧，显示第一个已设置的状态
			for ( int i = 0; i < 6; i++ )
			{
				// Picks the first set bit among the six low bits. If only higher bits are set,
				// nothing is built and null is returned.
				if ( ( stats[18] & 0x1 << i ) != 0 )
				{
					_effectSpriteSource = ImageSprite.createRegion( BattleScreen.statusImage, target.px
							- BattleScreen.statusImage.getWidth() / 6 / 2, target.py - target.height / 2, i
							* BattleScreen.statusImage.getWidth() / 6, 0,
							BattleScreen.statusImage.getWidth() / 6, BattleScreen.statusImage.getHeight() );

					popups = new Sprite[1];

					break;
				}

			}

		}
		else if ( stats[8] != 100 )
		{
			// Negative stored values are read as unsigned: -56 becomes 200, which is at least 100,
			// so an up arrow is shown.
			int abs = stats[8];
			
			if( abs < 0 ){
				abs += 256;
			}

			// The arrow sits left of x and actionIcons[0] sits at x. Index 1 is used for magic
			// defense and 2 for defense.
			popups = new Sprite[2];

			popups[0] = ImageSprite.createImage( abs >= 100 ? BattleScreen.upArrow : BattleScreen.downArrow , 
					x - BattleScreen.downArrow.getWidth(), y );
			
			popups[1] = ImageSprite.createImage( BattleScreen.actionIcons[ 0 ], x, y );

		}
		else if ( stats[9] != 100 )
		{
			int abs = stats[9];
			
			if( abs < 0 ){
				abs += 256;
			}

			popups = new Sprite[2];

			popups[0] = ImageSprite.createImage( abs >= 100 ? BattleScreen.upArrow : BattleScreen.downArrow , 
					x - BattleScreen.downArrow.getWidth(), y );

			popups[1] = ImageSprite.createImage( BattleScreen.actionIcons[ 1 ], x, y );

		}
		else if ( stats[10] != 100 )
		{
			int abs = stats[10];
			
			if( abs < 0 ){
				abs += 256;
			}
			
			popups = new Sprite[2];

			popups[0] = ImageSprite.createImage( abs >= 100 ? BattleScreen.upArrow : BattleScreen.downArrow , 
					x - BattleScreen.downArrow.getWidth(), y );

			popups[1] = ImageSprite.createImage( BattleScreen.actionIcons[ 2 ], x, y );

		}

		// Only the single-sprite branches set this, and each of them has already allocated a
		// one-element array.
		if ( _effectSpriteSource != null )
		{
			popups[0] = _effectSpriteSource;
		}
		
		return popups ;
	}

	/**
	 * 状态值为负且包含0x30位时返回true。
	 * <p>
	 *
	 * @return true 时也可对 isDead() 为真的目标使用。
	 */
	public final boolean isHarmful()
	{
		// For example, -48 gives abs 48, which is 0x30, so the result is true.
		if ( stats[18] < 0 && ( Math.abs( stats[18] ) & 0x30 ) != 0 ) {
			return true;
		}

		return false;
	}

	/**
	 * Subtracts the magic cost from stat 4 and the action cost from stat 6 of the user.
	 */
	protected final void applyCost( Actor source )
	{

		if ( source == null )
		{
			return;
		}

		// 魔力消耗
		source.changeStat( (byte) 4, -stats[0] );

		// 行动力消耗
		source.changeStat( (byte) 6, -stats[1] );
	}

	protected final void applyEffect( Actor source, Actor target )
	{

		// A dead target is skipped unless isHarmful is true.
		if ( source == null || target == null || target.isDead() && !isHarmful() )
		{
			return;
		}

		// 生命回复 ---------------

		target.changeStat( (byte) 2, stats[2] );
			// HP百分比回复
		target.changeStat( (byte) 2, ( target.getMaxHp() * stats[5] / 100 ) );

		// 魔力恢复
		target.changeStat( (byte) 4, stats[3] );
			// SP百分比恢复
		target.changeStat( (byte) 4, ( target.getMaxMp() * stats[6] / 100 ) );
		
		// 体力
		target.changeStat( (byte) 6, stats[4] );
		target.changeStat( (byte) 6, stats[7] );

		// 攻击力修正
		if ( stats[8] != 100 )
		{
			// Clearing first makes repeated use replace the modifier instead of stacking it. The
			// added value is attack × percent / 100 − attack: attack 80 at 150 gives 40, lasting
			// stats[21] turns.
			target.clearModifier( 0 );
			target.addModifier( 0, ( ( ( target.getAttack() * stats[8] / 100 ) - target.getAttack() ) ), stats[21] );
		}

		// 魔法防御修正
		if ( stats[9] != 100 )
		{
			target.clearModifier( 1 );
			target.addModifier( 1, ( ( ( target.getMagicDefense() * stats[9] / 100 ) - target.getMagicDefense() ) ), stats[21] );
		}

		// 防御力修正
		if ( stats[10] != 100 )
		{
			target.clearModifier( 2 );
			target.addModifier( 2, ( ( ( target.getDefense() * stats[10] / 100 ) - target.getDefense() ) ), stats[21] );
		}

		// HP最大值
		target.addMaxHp( stats[11] );
		// SP最大值
		target.addMaxMp( stats[12] );

		target.changeStat( (byte) 8, stats[14] );
		target.changeStat( (byte) 10, stats[15] );
		target.changeStat( (byte) 9, stats[16] );
		target.changeStat( (byte) 11, stats[17] );

		// 按几率附加状态 ---------------

		if ( RandomUtil.random( 100 ) < stats[26] )
		{
			// 状態
			if ( stats[18] != 0 )
			{
				// A status the target already has is not applied again.
				if ( !target.hasStatus( stats[18] ) )
				{
					target.applyStatus( stats[18] );
				}
			}
		}

		// The turn count is set whenever slot 21 is positive, even if the status roll failed.
		if ( stats[21] > 0 )
		{
			target.setStatusTurns( stats[21] );
		}
		
		// 计算攻击力 ---------------
		int attackPower = computeDamage( source, target );

		// Damage is negative, so adding it lowers HP.
		target.changeStat( (byte) 2, attackPower );

	}
	
	/**
	 * Types 5 and 14 deal a fixed -stats[19]. Other types not listed return 0, which buildPopups
	 * treats as no damage.
	 */
	private int computeDamage( Actor source, Actor target ) {
		int attackPower = 0;
		switch ( type ) {
		case 5:
		case 14:
			attackPower = -stats[19];
			break;
		case 12: {
			attackPower = Actor.computeAttack( stats[20], stats[19],
					source, target );

			// 可抵挡伤害
			if ( attackPower < 0 ) {
				if ( target.defending ) {
					// A defending target takes 50 to 99 percent: -100 with a roll of 25 gives -100
					// × 75 / 100 = -75.
					attackPower = attackPower
							* ( 50 + RandomUtil.random( 50 ) ) / 100;
				}
			}

			break;
		}
		}

		return attackPower;
	}
	
	private String describeCost(){
		// The prefix is always added, even when both costs are zero.
		final StringBuffer describeBuffer = new StringBuffer();
		describeBuffer.append( "消耗" );
		
		if( stats[0] != 0 ){
			describeBuffer.append( stats[0]+"魔力 " );
		}
		
		if( stats[1] != 0 ){
			describeBuffer.append( stats[1]+"行动力 " );
		}
		
		return describeBuffer.toString();
	}
	
	private static String describeTargetType( int targetType ){
		switch( targetType ){
		default:
			return "";
		case 1:
			return "单体";
		case 2:
			return "全体";
		}
	}
	
	/**
	 * The damage branch puts its text before the loaded description, while the recovery branch
	 * replaces it. If neither branch applies, the description is left unchanged.
	 */
	private void generateActorSkillDescription(){

		String elementName = "";

		final StringBuffer describeBuffer = new StringBuffer();

		final int power = stats[19];

		if ( power > 0 ) {
			describeBuffer.append("造成");
			describeBuffer.append( describeTargetType(targetType) );
			describeBuffer.append( power + "点" );

			elementName = Actor
					.getElementName( stats[20] );

			// An empty element name is shown as normal damage.
			if( elementName.equals( "" ) ){
				elementName = "正常";
			}else{
				elementName = elementName + "象";
			}
			
			describeBuffer.append( elementName + "伤害," );

			describeBuffer.append( describeCost() );

			setDescription( describeBuffer.toString() + getDescription() );
		}
		else if ( stats[2] > 0 || stats[3] > 0
				|| stats[4] > 0 ) {

			describeBuffer.append("恢复");
			
			describeBuffer.append( describeTargetType(targetType) );
			
			// Only the first positive value among HP, SP and stamina is named.
			if ( stats[2] > 0 ) {
				describeBuffer.append("生命" + stats[2]);
			} else if ( stats[3] > 0 ) {
				describeBuffer.append("灵力" + stats[3]);
			} else if ( stats[4] > 0 ) {
				describeBuffer.append("体力" + stats[4]);
			}

			describeBuffer.append("点,");

			describeBuffer.append(describeCost());

			setDescription(describeBuffer.toString());
		}
	}


}
