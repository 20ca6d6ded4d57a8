/* Stand-in for the DIF framework's page scripts, written from the ComQuest callers: the page mask and the chart data store. */
Ext.ns('dif.ui.effects');

dif.ui.effects.Page = {

	/** Masks the whole page with a message while work runs. */
	enableMask: function(message) {
		Ext.getBody().mask(message);
	},

	disableMask: function() {
		Ext.getBody().unmask();
	}
};

/** The data of a chart, loaded from an AJAX event's list answer: its key, description and the comma separated value fields. */
Ext.define('dif.ui.ChartStore', {
	extend: 'Ext.data.Store',

	constructor: function(config) {
		var values = config.valueFields.split(',');
		this.callParent([Ext.apply({
			autoLoad: true,
			fields: [config.timeKeys ? { name: 'key', type: 'date' } : 'key', 'desc'].concat(Ext.Array.map(values, function(name) {
				return { name: name, type: config.convertValuesToInt === false ? 'float' : 'int', useNull: true };
			})),
			proxy: { type: 'ajax', url: config.url, reader: { type: 'json', root: 'data', totalProperty: 'total' } }
		}, config)]);
	}
});
