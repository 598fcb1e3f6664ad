/*
 * ORMLite DAO for Order that removes an order's dependent rows before the order itself. Both
 * delete and deleteById first run cascadeDelete, which deletes command statuses, then the order's
 * commands, then its meter relations, each as a raw DELETE statement built by the matching DAO.
 * Only after that does the call reach the base class delete. The statuses must go first, because
 * they are found through the commands that are removed in the next step.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.Order;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.db.model.OrderCommandStatus;
import com.selvomex.readyapp.db.model.OrderMeterRelation;

import java.sql.SQLException;
import java.util.List;

public class OrderDaoImpl extends BaseDaoImpl<Order, Integer> implements OrderDao
{

	private final OrderCommandStatusDao mOrderCommandStatusDao;
	private final OrderCommandDao mOrderCommandDao;
	private final OrderMeterRelationDao mOrderMeterRelationDao;

	public OrderDaoImpl( ConnectionSource connectionSource ) throws SQLException
	{
		super( connectionSource, Order.class );
		mOrderCommandStatusDao = DaoManager.createDao( connectionSource, OrderCommandStatus.class );
		mOrderCommandDao = DaoManager.createDao( connectionSource, OrderCommand.class );
		mOrderMeterRelationDao = DaoManager.createDao( connectionSource, OrderMeterRelation.class );
	}

	private void cascadeDelete(int id) throws SQLException
	{
		// Delete command statuses for all commands involving the order we're going to delete.
		final QueryBuilder<OrderCommand, Integer> commandQb = mOrderCommandDao.queryBuilder();
		Where<OrderCommand, Integer> where = commandQb.where();
		where.eq( "order", id );
		// The commands are loaded before anything is deleted, because once they are removed below,
		// their statuses can no longer be matched through them.
		final List<OrderCommand> orderCommands = commandQb.query();

		StatementBuilder<OrderCommandStatus, Integer> statusSb = mOrderCommandStatusDao.deleteBuilder();
		statusSb.where().in( "order_command", orderCommands );
		// Each builder only renders SQL text, and updateRaw on this DAO runs it on the shared
		// connection source.
		updateRaw( statusSb.prepareStatementString() );

		// Delete these orderCommands
		StatementBuilder<OrderCommand, Integer> commandSb = mOrderCommandDao.deleteBuilder();
		commandSb.where().eq( "order", id );
		updateRaw( commandSb.prepareStatementString() );

		// Delete the order's OrderMeterRelation records
		StatementBuilder<OrderMeterRelation, Integer> relationSb = mOrderMeterRelationDao.deleteBuilder();
		relationSb.where().eq( "order", id );
		updateRaw( relationSb.prepareStatementString() );
	}

	@Override
	public int delete( Order order ) throws SQLException
	{
		// Dependents go first, and an SQLException from cascadeDelete stops the call before the
		// order row itself is deleted.
		cascadeDelete( order.id );
		return super.delete( order );
	}

	@Override
	public int deleteById( Integer id ) throws SQLException
	{
		cascadeDelete( id );
		return super.deleteById( id );
	}
}
