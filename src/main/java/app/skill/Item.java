/*
 * Base type for items and skills. readBase reads the shared header that each subclass's load
 * starts with. getCategory maps type codes to indexes into categoryNames. apply charges the cost
 * once, then applies the effect to one target or to every actor, depending on targetType.
 */
package app.skill;

import game.sprite.Actor;
import game.sprite.Sprite;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Item {

	/**
	 * 主要类别
	 */
	public static final byte[] categoryIds = { 0, 1, 2, 3, 4 };

	public static final String[] categoryNames = { "恢复", "辅助", "魔石", "装备", "任务" };

	/**
	 * 物品编号
	 */
	public short itemId = -1;

	/**
	 * 物品型号
	 */
	public byte type = -1;

	/**
	 * 名称
	 */
	public String name = "";

	private String description = "";

	/**
	 * 使用范围
	 */
	public byte range;

	/**
	 * 作用对象：1 单体，2 全体
	 */
	public byte targetType = 1;

	public short level;

	public Item( byte type ) {
		this.type = type;
	}

	public abstract void load( DataInputStream in );

	public abstract Sprite[] buildPopups( Actor source, Actor target );

	public abstract boolean isHarmful();

	/**
	 * 使用道具：先扣除消耗，再按作用对象施加效果。
	 */
	public final void apply( Actor actor, Actor target, Actor[] actors )
	{

		// Returns without charging any cost when the actors needed for the target type are
		// missing.
		if ( actor == null
				|| ( targetType == 2 && actors == null )
				|| ( targetType == 1 && target == null ) ) {
			
			return;
		}

		// 消费处理
		applyCost( actor );

		// A targetType other than 1 or 2 still pays the cost but applies no effect.
		switch ( targetType )
		{
		// 单体
		case 1:
			applyEffect( actor, target );
			break;
		// 全体
		case 2:
			
			for ( int i = 0; i < actors.length; i++ ) {
				// Each entry is passed as given; ConsumableItem.applyEffect skips null or dead
				// entries.
				applyEffect( actor, actors[i] );
			}

			break;
		}

	}

	protected abstract void applyEffect( Actor actor, Actor target );

	protected abstract void applyCost( Actor actor );

	/**
	 * The read order must match the record layout, because subclasses continue reading right after
	 * this header.
	 */
	protected final void readBase( DataInputStream in ) 
			throws IOException
	{

		// 编号
		this.itemId = in.readShort();
		
		// 名称
		name = in.readUTF();

		// 描述
		setDescription( in.readUTF() );

		this.level = in.readShort();

	}

	public final boolean isDirectUse()
	{

		if ( type == 1 || type == 5 || itemId == 1001 )
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	public final boolean isEquipable()
	{

		// Type 18 counts as equipable even though getCategory puts it in category 2, not 3.
		if ( getCategory() == 3 || type == 18 )
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * 类别。
	 * <p>
	 *
	 * @return 道具类别
	 */
	public final byte getCategory()
	{

		// The returned value indexes categoryNames; unlisted types fall into category 4.
		switch ( this.type )
		{

		case 1:
			return 0;
		case 4:
		case 6:
		case 7:
		case 9:
		case 10:
			return 3;

		case 5:
			return 1;

		case 18:
			return 2;

		default:
			return 4;
		}
	}

}
