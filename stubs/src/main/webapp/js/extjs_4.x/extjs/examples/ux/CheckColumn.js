/* Stand-in for the Ext JS example "ux" check column that the form editor tag asks for: Ext JS 4.2 holds the check column itself. */
Ext.define('Ext.ux.CheckColumn', {
	extend: 'Ext.grid.column.CheckColumn'
});
